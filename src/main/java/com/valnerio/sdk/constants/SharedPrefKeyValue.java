/*
 * Names the shared-preference keys under which the SDK stores its domain, config caches, ticket
 * form, company info, user token, user info and an upload token.
 */
package com.valnerio.sdk.constants;

public class SharedPrefKeyValue {
    //域名
    public static final String EWEI_PROVIDER_DOMAIN = "provider_domain";

    //配置
    public static final String EWEI_CONFIG_CACHE = "ewei_config_cache";
    public static final String EWEI_CONFIG_INFO = "ewei_config_info";
    public static final String EWEI_TICKET_FORM = "ewei_ticket_form";

    //企业信息
    public static final String EWEI_PROVIDER_INFO = "provider_info";

    //token
    public static final String EWEI_USER_TOKEN = "user_token";

    //用户信息
    public static final String EWEI_USER_INFO = "user_info";

    //七牛上传凭证
    public static final String QINIU_TOKEN = "qiniu_token";
}
