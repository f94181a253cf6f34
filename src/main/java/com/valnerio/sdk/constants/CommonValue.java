/*
 * Shared constants for the SDK: custom field type names, token error codes, title modes, activity
 * request codes and the extra keys that go with them, MIME types, a broadcast name, location extra
 * keys and permission request codes.
 */
package com.valnerio.sdk.constants;

public class CommonValue {
    //自定义类型
    public static final String CUSTOMFIELD_TYPE_TEXT = "text";
    /**
     * Each custom field type is a plain string name, so a type not listed here matches none of
     * these constants.
     */
    public static final String CUSTOMFIELD_TYPE_IP = "ip";
    public static final String CUSTOMFIELD_TYPE_NUMBER = "number";
    public static final String CUSTOMFIELD_TYPE_EMAIL = "email";
    public static final String CUSTOMFIELD_TYPE_PHONE = "phone";
    public static final String CUSTOMFIELD_TYPE_MOBILE_PHONE = "mobile_phone";
    public static final String CUSTOMFIELD_TYPE_DECIMAL = "decimal";
    public static final String CUSTOMFIELD_TYPE_URL = "url";
    public static final String CUSTOMFIELD_TYPE_CURRENCY = "currency";
    public static final String CUSTOMFIELD_TYPE_REGEXP = "regexp";
    public static final String CUSTOMFIELD_TYPE_TEXTAREA = "textarea";
    public static final String CUSTOMFIELD_TYPE_DATE = "date";
    public static final String CUSTOMFIELD_TYPE_OPTIONS = "options";
    public static final String CUSTOMFIELD_TYPE_MULTI_OPTIONS = "multi_options";
    public static final String CUSTOMFIELD_TYPE_CHECKBOX = "checkbox";
    public static final String CUSTOMFIELD_TYPE_DATE_TO_DATE = "date_to_date";
    public static final String CUSTOMFIELD_TYPE_CASCADE_OPTIONS = "cascade_options";
    public static final String CUSTOMFIELD_TYPE_DATE_TIME = "date_time";


    /**
     * Four token error codes, for an authorization failure, a token over its limit, an expired
     * token and an invalid one.
     */
    public static final String TOKEN_TYPE_AUTHORIZE_ERROR = "authorize_error";
    public static final String TOKEN_TYPE_EXCEEDING_TOKEN = "exceeding_token";
    public static final String TOKEN_TYPE_EXPIRED_TOKEN = "expired_token";
    public static final String TOKEN_TYPE_INVALID_TOKEN = "invalid_token";
    /**
     * Title modes named only, finish and more.
     */
    public static final String TITLE_TYPE_ONLY = "only";
    public static final String TITLE_TYPE_FINISH = "finish";
    public static final String TITLE_TYPE_MORE = "more";


    //请求码
    public static final int REQUEST_CODE_CAMERA = 1;
    /**
     * Request codes 1 to 5 and 8 are distinct ints, so onActivityResult can tell the camera,
     * photo, video, location and survey results apart; the two string constants placed between
     * them are extra keys, not request codes.
     */
    public static final int REQUEST_CODE_PHOTO = 2;
    public static final int REQUEST_CODE_CAMERA_VIDEO = 3;
    public static final int REQUEST_CODE_VIDEO = 4;
    public static final String REQUEST_CODE_VIDEO_INFO = "code_video";
    public static final String REQUEST_CODE_VIDEO_IS_BACK = "code_video_is_back";
    public static final int REQUEST_CODE_LOCATION = 5;
    public static final int REQUEST_CODE_SUGGEST = 8;

    //type类型
    public static final String TYPE_NULL = "null";

    //附件
    public static final String ATTACHMENT_INFO = "attachment_info";
    /**
     * Extra keys for passing attachment data and a flag named is_all_url between screens.
     */
    public static final String ATTACHMENT_IS_ALL_URL = "is_all_url";

    //文件类型
    public static final String FILE_TYPE_IMAGE_JPEG = "image/jpeg";
    /**
     * Standard MIME type strings for JPEG and PNG images, MP4 video and AMR audio.
     */
    public static final String FILE_TYPE_IMAGE_PNG = "image/png";
    public static final String FILE_TYPE_VIDEO_MP4 = "video/mp4";
    public static final String FILE_TYPE_AUDIO_AMR = "audio/amr";

    //接收websocket广播
    public static final String SOCKET_MESSAGE_TO_RECEIVER = "message_to_receiver";
    /**
     * TYPE_ENGINEER sits under the broadcast heading but is a separate role name, not a broadcast
     * action.
     */
    public final static String TYPE_ENGINEER = "engineer";


    //位置信息
    public static final String LOCATION_ADDRESS = "location_address";
    /**
     * Extra keys for an address and its latitude and longitude.
     */
    public static final String LOCATION_LATITUDE = "location_latitude";
    public static final String LOCATION_LONGITUDE = "location_longitude";

    //权限请求码
    public static final int VALUE_RECORD_AUDIO_CODE = 13003;
    /**
     * Permission request codes sit far above the activity request codes, so the two ranges cannot
     * collide.
     */
    public static final int VALUE_CAMERA_CODE = 13002;
}
