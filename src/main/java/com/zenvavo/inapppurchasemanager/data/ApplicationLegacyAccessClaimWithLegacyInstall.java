/*
 * Immutable claim that carries only an installation ID and always reports LegacyInstall as its
 * type.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;

public class ApplicationLegacyAccessClaimWithLegacyInstall
    extends ApplicationLegacyAccessClaim
{
    @NonNull private final String _installationId;

    public ApplicationLegacyAccessClaimWithLegacyInstall(@NonNull String installationId)
    {
        _installationId = installationId;
    }

    public String getInstallationId() {
        return _installationId;
    }

    @Override
    public Type getType() {
        return Type.LegacyInstall;
    }
}
