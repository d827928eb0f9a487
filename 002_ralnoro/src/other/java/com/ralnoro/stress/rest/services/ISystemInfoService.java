package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.rest.reps.ProductInfoRep;
import com.ralnoro.stress.rest.reps.SystemInfoRep;
import com.ralnoro.stress.rest.services.system_info.AppInfo;

public interface ISystemInfoService {
    /**
     * This method takes a key in a name=value pair and returns its
     * value in the version.properties resource file.
     *
     * @param key The product info value to obtain.
     * @exception Exception If a problem occurs obtaining the value.
     */
    ProductInfoRep getProductInfo(String key) throws Exception;

    /**
     * This method fills a SystemInfoRep object with system information.
     *
     * @return The filled SystemInfoRep object.
     * @exception Exception If a problem occurs obtaining the information.
     */
    SystemInfoRep getSysInfo() throws Exception;

    /**
     * This method logs current app information.
     */
    void logAppInfo();

    /**
     * This method gets app information by application name.
     *
     * @param appName The name of the application whose app information to get.
     * @return app information.
     */
    AppInfo getAppInfo(String appName);
}
