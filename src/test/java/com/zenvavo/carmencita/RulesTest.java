/*
 * Checks small pieces of the app's support code under Robolectric: version parsing and ordering, a
 * retry policy's growing timeouts, a one-shot future shared between threads, a Volley wrapper
 * whose single listener gets both success and error bodies, a spinner adapter, and a text
 * preference that masks passwords. Each test builds its own objects and asserts on them directly.
 * app(), backend() and waitFor() come from AppTest and supply the application context, the base
 * URL of the server the requests go to, and a condition the test waits on before reading results
 * that arrive on another thread.
 */
package com.zenvavo.carmencita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.zenvavo.carmencita.adapter.general.SingleChoiceSpinnerAdapter;
import com.zenvavo.carmencita.preference.BaseEditTextPreference;
import com.zenvavo.carmencita.utility.Helper;
import com.zenvavo.carmencita.utility.RetryPolicy;
import com.zenvavo.data.Version;
import com.zenvavo.util.AsyncFuture;
import com.zenvavo.util.volley.RequestQueue;
import com.zenvavo.util.volley.ResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {

    @Test
    public void versionsParseAndOrderNumerically() {
        // Components compare as numbers: 10 beats 9 in the second place, where a plain string
        // comparison would put "1.10.0" below "1.9.5".
        assertTrue(Version.newVersion("1.10.0").compareTo(Version.newVersion("1.9.5")) > 0);
        // A lone major number is filled out with zeros, so "2" equals 2.0.0 and prints in the full
        // three-part form.
        assertEquals(0, Version.newVersion("2").compareTo(new Version(2, 0, 0)));
        assertEquals("2.0.0", Version.newVersion("2").toString());
        // Bad input gives null instead of an exception, for a non-numeric part as well as for an
        // empty string.
        assertNull(Version.newVersion("1.x"));
        assertNull(Version.newVersion(""));
        // The check reads the version from the running app's context, so its result depends on the
        // version this build reports.
        assertTrue("10.5.4 is past the first subscription version", Helper.hasSubscriptions(app()));
    }

    @Test
    public void retryPolicyAllowsItsRetriesWithGrowingTimeouts() {
        // Expected trace: the first retry is allowed and leaves the timeout at 2500 ms, the second
        // is allowed with the timeout at 5000 ms, and the third is refused, so two retries are
        // allowed in all.
        RetryPolicy policy = new RetryPolicy(2500, 2, 1);
        assertTrue(policy.retry());
        assertEquals(2500, policy.getCurrentTimeoutMS());
        assertTrue(policy.retry());
        assertEquals(5000, policy.getCurrentTimeoutMS());
        assertFalse(policy.retry());
    }

    @Test
    public void asyncFutureHandsOverOneResultAcrossThreads() throws Exception {
        AsyncFuture<String> future = new AsyncFuture<>();
        // A timed get that runs out returns null instead of throwing a timeout exception.
        assertNull("an expired wait gives no result", future.get(10, TimeUnit.MILLISECONDS));
        // 500 microseconds is below one millisecond and would become zero if converted to whole
        // milliseconds. Running the wait on its own thread, under a five-second bound, stops the
        // test from hanging if that wait never ends.
        FutureTask<String> brief = new FutureTask<>(() -> future.get(500, TimeUnit.MICROSECONDS));
        new Thread(brief).start();
        assertNull("a wait under a millisecond ends too", brief.get(5, TimeUnit.SECONDS));

        List<FutureTask<String>> waiters = new ArrayList<>();
        // Two threads block on the untimed get, so that one result has to wake more than one
        // waiter.
        for (int i = 0; i < 2; i++) {
            FutureTask<String> waiter = new FutureTask<>(future::get);
            Thread thread = new Thread(waiter);
            thread.start();
            // Each waiter must be parked before the result is set; otherwise it could find the
            // result already there and never exercise the wake-up path.
            waitFor(() -> thread.getState() == Thread.State.WAITING);
            waiters.add(waiter);
        }
        // The result is set from yet another thread, so neither the waiters nor the test thread
        // deliver it.
        new Thread(() -> future.setResult("done")).start();
        for (FutureTask<String> waiter : waiters) {
            assertEquals("every waiting thread gets the result", "done", waiter.get(5, TimeUnit.SECONDS));
        }
        // Once the result is set, later gets return it at once.
        assertEquals("done", future.get());
        assertTrue(future.isDone());
        // The result can be set only once; a second attempt throws.
        assertThrows(RuntimeException.class, () -> future.setResult("again"));
    }

    @Test
    public void volleyWrapperRoutesSuccessAndErrorBodiesToOneCallback() throws Exception {
        // Filled by callbacks that run on the queue's delivery thread; the test reads it only
        // after waitFor sees the expected size.
        List<Object> answers = new ArrayList<>();
        RequestQueue queue = RequestQueue.getInstance(app());
        // Without credentials this endpoint answers 401, as the next assertions expect.
        String countries = backend().url() + "countries";

        // The request is built with null listeners, and deliverError is overridden to pass the
        // error to a ResponseListener. That listener reports it through onResponse, with the error
        // body as the response string and the error alongside.
        queue.add(new StringRequest(Request.Method.GET, countries, null, null) {
            final ResponseListener<String> listener = new ResponseListener<String>() {
                @Override
                public void onResponse(String response, VolleyError error) {
                    answers.add(response);
                    // The status code is read from the error's network response, which exists here
                    // because the server replied.
                    answers.add(error.networkResponse.statusCode);
                }
            };

            @Override
            public void deliverError(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });
        waitFor(() -> answers.size() == 2);
        // The raw error body, a JSON text, is what arrives as the response string.
        assertEquals("{\"statusCode\":401,\"result\":{\"error\":\"Unauthorized.\"}}", answers.get(0));
        assertEquals(401, answers.get(1));

        answers.clear();
        // The same object serves as both success and error listener. For a JSON request the error
        // body reaches onResponse already parsed as a JSONObject, so optInt can read its
        // statusCode field.
        ResponseListener<JSONObject> jsonListener = new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response, VolleyError error) {
                answers.add(response.optInt("statusCode"));
            }
        };
        queue.add(new JsonObjectRequest(Request.Method.GET, countries, null, jsonListener, jsonListener));
        waitFor(() -> answers.size() == 1);
        assertEquals("the error body arrives parsed as the listener's type", 401, answers.get(0));

        answers.clear();
        // On success error is null and the body is recorded. On failure the error itself is
        // recorded, so the assertion message shows what went wrong.
        ResponseListener<String> okListener = new ResponseListener<String>() {
            @Override
            public void onResponse(String response, VolleyError error) {
                answers.add(error == null ? response : error);
            }
        };
        queue.add(new StringRequest(Request.Method.GET, backend().url() + "countries", okListener, okListener) {
            @Override
            public java.util.Map<String, String> getHeaders() {
                // The request carries an HTTP Basic Authorization header built from the API
                // credentials in string resources; with it the same endpoint succeeds.
                return java.util.Collections.singletonMap("Authorization",
                        okhttp3.Credentials.basic(app().getString(R.string.api_username), app().getString(R.string.api_password)));
            }
        });
        waitFor(() -> answers.size() == 1);
        // The successful body lists countries, one of them with code US.
        assertTrue(String.valueOf(answers.get(0)), String.valueOf(answers.get(0)).contains("\"code\":\"US\""));
    }

    @Test
    public void spinnerAdapterShowsLabelsAndCountsAnUnsetList() {
        SingleChoiceSpinnerAdapter<Integer> adapter = new SingleChoiceSpinnerAdapter<>();
        // Before setData no list exists, and the count is zero instead of a failure.
        assertEquals(0, adapter.getCount());
        // Each pair holds a label and a value; the views show the label and getItem returns the
        // whole pair.
        adapter.setData(Arrays.asList(Pair.create("One", 1), Pair.create("Two", 2)));
        FrameLayout parent = new FrameLayout(app());
        // With no view to reuse, getView inflates a new row whose text1 holds the label at that
        // position.
        assertEquals("Two", ((TextView) adapter.getView(1, null, parent).findViewById(android.R.id.text1)).getText().toString());
        TextView dropDown = adapter.getDropDownView(0, null, parent).findViewById(android.R.id.text1);
        assertEquals("One", dropDown.getText().toString());
        assertEquals(Integer.valueOf(2), adapter.getItem(1).second);
    }

    @Test
    public void editTextPreferenceHidesPasswordsInFieldAndSummary() throws Exception {
        // Built like a layout's XML attributes: a password input type and the simple summary
        // provider that shows the current text.
        AttributeSet password = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.inputType, "textPassword")
                .addAttribute(R.attr.useSimpleSummaryProvider, "true")
                .build();
        BaseEditTextPreference preference = new BaseEditTextPreference(app(), password);
        // Password mode is worked out from the inputType attribute alone.
        assertTrue(preference.isPasswordPreference());
        // With no text stored, the summary falls back to the not_set string.
        assertEquals(app().getString(R.string.not_set), preference.getSummary());
        preference.setText("secret");
        // Once a password is stored, the summary shows the masking string and never the value.
        assertEquals(app().getString(R.string.general_obfuscated_text), preference.getSummary());
        EditText field = new EditText(app());
        field.setText("secret");
        // The bind listener has no public getter, so reflection fetches it to act out what happens
        // when the edit dialog opens.
        java.lang.reflect.Method dialogBinding = androidx.preference.EditTextPreference.class.getDeclaredMethod("getOnBindEditTextListener");
        dialogBinding.setAccessible(true);
        ((androidx.preference.EditTextPreference.OnBindEditTextListener) dialogBinding.invoke(preference)).onBindEditText(field);
        // Binding empties the field, so the dialog does not show the stored password, and gives it
        // a password input type.
        assertEquals("", field.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());

        // A number input type is not a password, so the summary shows the stored text as it is.
        AttributeSet plain = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.inputType, "number")
                .addAttribute(R.attr.useSimpleSummaryProvider, "true")
                .build();
        BaseEditTextPreference number = new BaseEditTextPreference(app(), plain);
        assertFalse(number.isPasswordPreference());
        number.setText("42");
        assertEquals("42", number.getSummary());
    }
}
