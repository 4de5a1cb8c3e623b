package com.prinenor.engine;

import com.android.vending.expansion.zipfile.APEZProvider;

/**
 * Allows to Access the files of the APK Expansion file (main or patch).
 */
public class BulkyEngineZipFileContentProvider extends APEZProvider
{
    /**
     * The authority must match the provider authority declared in the manifest, which is built
     * from the package name. Example: for package com.x it gives
     * "com.x.provider.ZipFileContentProvider".
     */
    @Override
    public String getAuthority() 
    {
        return BulkyEngineActivity.packageName + ".provider.ZipFileContentProvider";
    }
}
