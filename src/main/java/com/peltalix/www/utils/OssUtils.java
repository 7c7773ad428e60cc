package com.peltalix.www.utils;

import com.peltalix.www.AppConfig;

/**
 * OSS 工具类
 */
public class OssUtils {
    
    /**
     * 获取 OSS 基础 URL
     */
    public static String getOssBaseUrl() {
        // The base has no trailing slash; add one when appending a path.
        return AppConfig.OSS_BASE_URL;
    }
    
    /**
     * 检查功能是否启用
     */
    public static boolean isFeatureEnabled() {
        return AppConfig.FEATURE_ENABLED;
    }
}
