/*
 * Loads numbering configuration from the app's assets as a properties bundle read from
 * numberingConfig/<configName>.properties; for "FR" that is numberingConfig/FR.properties. A
 * missing or unreadable file is logged and yields null, so callers must handle a null bundle.
 * Try-with-resources closes the stream either way.
 */
package com.lorrero.otc.application;

import android.content.Context;
import android.content.res.AssetManager;

import com.cyrero.common.numbering.config.INumberingConfigLoader;
import com.lorrero.otc.common.tool.log.OLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;

public class NumberingConfigLoader implements INumberingConfigLoader {

    private Context appContext;

    public NumberingConfigLoader(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public PropertyResourceBundle getPropertyResourceBundle(String configName) {
        OLog.getLogger().verbose("NumberingConfigLoader", "getPropertyResourceBundle " + configName);

        PropertyResourceBundle resource = null;
        String filePath = "numberingConfig/" +configName +".properties";
        AssetManager assetManager = appContext.getAssets();

        try (InputStream inputStream = assetManager.open(filePath)) {
            resource = new PropertyResourceBundle(inputStream);
        } catch (IOException e) {
            OLog.getLogger().warn("NumberingConfigLoader", "Unable to load resource " + configName);
        }
        return resource;
    }

}
