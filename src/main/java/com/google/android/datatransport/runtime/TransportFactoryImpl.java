/*
 * Hands out Transport objects that share the factory's one TransportContext and EventHandler.
 * Before building one, it checks the requested encoding against the set given at construction. The
 * overload without an encoding fills in "proto" and runs the same check.
 */
package com.google.android.datatransport.runtime;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportFactory;

import java.util.Set;

final class TransportFactoryImpl implements TransportFactory {

  private final Set<Encoding> supportedEncodings;
  private final TransportContext transportContext;
  private final EventHandler eventHandler;

  @Override
  public <T> Transport<T> getTransport(
          String name, Class<T> payloadType, Encoding encoding, Transformer<T, byte[]> eventTransformer) {
    // Only the encoding is checked, and payloadType does not take part. Example: with a supported
    // set of {json}, asking for proto throws IllegalArgumentException, and the message lists the
    // supported set.
    if (supportedEncodings.contains(encoding)) {
      return new TransportImpl<>(transportContext, name, encoding, eventTransformer, eventHandler);
    } else {
      throw new IllegalArgumentException(
          String.format(
              "%s is not supported byt this factory. Supported encodings are: %s.",
              encoding, supportedEncodings));
    }
  }

  @Override
  public <T> Transport<T> getTransport(
      String name, Class<T> payloadType, Transformer<T, byte[]> eventTransformer) {
    // So a factory whose set lacks proto throws even from this overload.
    return getTransport(name, payloadType, Encoding.of("proto"), eventTransformer);
  }

  TransportFactoryImpl(
      Set<Encoding> supportedEncodings,
      TransportContext transportContext,
      EventHandler eventHandler) {
    this.supportedEncodings = supportedEncodings;
    this.transportContext = transportContext;
    this.eventHandler = eventHandler;
  }
}
