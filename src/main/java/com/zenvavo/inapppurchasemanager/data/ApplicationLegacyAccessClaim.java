/*
 * Base for legacy access claims; each subclass reports a fixed Type tag that callers can branch
 * on.
 */
package com.zenvavo.inapppurchasemanager.data;

import java.io.Serializable;

public abstract class ApplicationLegacyAccessClaim
    implements Serializable
{
    public enum Type
    {
        LegacyInstall,
        ApplicationPurchase,
        InAppPurchase
    }

    public abstract Type getType();
}
