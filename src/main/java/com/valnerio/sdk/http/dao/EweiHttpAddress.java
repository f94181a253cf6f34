/*
 * Holds the relative endpoint paths that IChatService, IConfigService and ITicketService put into
 * their Retrofit @GET and @POST annotations. The fields are static final String because annotation
 * values must be compile-time constants. Protected fields are reachable from those interfaces
 * because they share this package. Public fields are also read from other packages, for example by
 * AttachmentActivity, which puts EweiDeskInfo's host in front of one. The "/api2/Xxx.method" paths
 * are called with POST and mostly take a Map body, while the "/api/v1/..." paths mix GET and POST.
 */
package com.valnerio.sdk.http.dao;

/**
 * 请求 url 接口地址
 */
@SuppressWarnings("CanBeFinal")
public final class EweiHttpAddress {

    // 文章列表
    protected static final String API_ARTICLE_MULTICONDITION_LIST = "/api2/OpenArticleApi.multiCondition";
    // 推荐文章查询
    protected static final String API_ARTICLE_RECOMMEND_INDEX = "/api2/OpenArticleApi.listRecommendIndexArticle";
    // 热点问题查询
    protected static final String API_ARTICLE_LISTHOT_QUESTION = "/api2/OpenArticleApi.listHotQuestion";
    // 文章详情
    protected static final String API_EWEI_ARTICLE_DETAIL = "/api/v1/articles/{articleId}.json";
    /**
     * Has no brace placeholder, so any topic id has to travel in the body or query, not the path.
     */
    protected static final String API_ARTICLE_LIST = "/api2/OpenArticleApi.listQuestionByTopicid";
    /**
     * These are web page routes rather than API calls. The part after '#' is a fragment, which the
     * browser keeps on the client side.
     */
    public static final String API_EWEI_ARTICLE_URL = "/new/#/article/detail/{id}";
    public static final String API_EWEI_QUESTION_URL = "/new/#/forum/detail/{id}";

    // 表单信息
    protected static final String API_FORM_GET_INFO = "/api2/OpenFormApi.getFormByUid";

    //配置信息相关API
    public static final String API_EWEI_REQUEST_CODE = "/api/v1/request_code.json";
    /**
     * Used by IConfigService.getUserToken as a POST with a Map body.
     */
    protected static final String API_EWEI_REQUEST_TOKEN = "/api/v1/token";
    protected static final String API_GET_USER_INFO = "/api2/OpenHelpCenterApi.getCurrentUserInfo";

    protected static final String API_GET_EWEI_PROVIDER_INFO = "/api/v1/provider.json";
    /**
     * Creating the long connection and removing it use two separate POST routes.
     */
    protected static final String API_EWEI_LONG_CONNECTIONS = "/api/v1/long_connections.json";
    protected static final String API_EWEI_LONG_CONNECTIONS_DELETE = "/api/v1/long_connections/delete";
    public static final String EWEI_CONNECTIONS_PROVIDER = "/provider/{providerId}";
    protected static final String API_CLIENT_TICKET_LIST = "/api2/OpenHelpCenterTicketApi.queryTickets";
    protected static final String API_TICKET_FIND_BY_ID = "/api2/OpenHelpCenterTicketApi.findTicketById";
    protected static final String API_TICKET_REPLY_ONLY = "/api2/OpenHelpCenterTicketApi.ticketComment";
    protected static final String API_TICKET_SUBMIT = "/api2/OpenHelpCenterTicketApi.submitTicket";
    protected static final String API_TICKET_LIST_COMMENT = "/api2/OpenHelpCenterTicketApi.listTicketComment";

    /**
     * Both evaluate-config calls are POSTs declared with no body parameter.
     */
    protected static final String API_TICKET_EVALUATE_CONFIG = "/api2/OpenHelpCenterTicketApi.findTicketEvaluateConfig";
    protected static final String API_CHAT_EVALUATE_CONFIG = "/api2/OpenChatEvaluateConfigApi.findEvaluateConfig";
    protected static final String API_TICKET_COMMENT = "/api/v1/ticket_comments/{commentId}.json";

    protected static final String API_CHAT_FORMFIELDS = "/api2/TalkApi.findOrSaveUserByFormFields";
    protected static final String API_CHAT_MATCH_ASSIGNRULE = "/api2/TalkApi.matchChatAssignRule";
    protected static final String API_CHAT_FIND_ROBOT = "/api2/OpenRobotApi.findRobotById";
    protected static final String API_CHAT_FIND_ASSIGNRULE = "/api2/OpenAssignRuleApi.findAssignRuleByUid";
    protected static final String API_CHAT_CHECKWORKTIME = "/api2/TalkApi.checkWorkTime";
    protected static final String API_CHAT_PRE_CHAT_MESSAGE = "/api2/TalkApi.preChatMessage";
    protected static final String API_CHAT_REPLY_MESSAGE = "/api2/TalkApi.sendChatMessage";

    protected static final String API_EWEI_CHAT_INFO = "/api/v1/chats/{id}.json";
    protected static final String API_CHAT_LIST_PUBLIC = "/api2/ChatLogApi.listChatLog";

    protected static final String API_V2_TICKET_EVALUATE = "/api2/OpenHelpCenterTicketApi.ticketEvaluate";
    protected static final String API_V2_CHAT_EVALUATE = "/api2/TalkApi.chatEvaluation";

    protected static final String API_V2_CHAT_REFRESH_WAITING_QUEUE = "/api2/TalkApi.refreshWaitingQueue";

    /**
     * IConfigService.getSdkConfig posts its Map body here.
     */
    protected static final String API_SDK_CONFIG = "/api2/OpenChannelApi.getChannelSdkByAppKeyAndSectet";
    protected static final String API_TOPIC_LISTTOPS = "/api2/OpenTopicApi.listTops";


    // 七牛云存储Token获取
    protected static final String EWEI_QINIU_TOKEN = "/api/v1/qiniu_token.json";

    // 系统 OEM 配置
    protected static final String EWEI_PROVIDER_OEM_CONFIG = "/api/v1/provider/oem_config";

    // 附件地址
    protected static final String EWEI_DL_ATTACHMENT_FILE = "/api/v1/attachments/{contentUrl}.json";
    // 保存附件
    protected static final String EWEI_SAVE_ATTACHMENT_FILE = "/api/v1/attachments/save.json";


    // 工单类型列表接口
    protected static final String EWEI_TICKET_TYPE_LIST = "/api/v1/ticket_types.json";
    // 查询服务目录列表
    protected static final String EWEI_SERVICE_CATALOG_LIST = "/api/v1/service_catalogs/tops.json";
    // 查询子服务目录列表
    protected static final String EWEI_SUB_SERVICE_CATALOG_LIST = "/api/v1/service_catalogs/{svcCtgId}/children.json";


    /**
     * AttachmentActivity fills {contentUrl} with Utils.replaceURL and puts the host in front. For
     * example, contentUrl "abc" gives host + "/api/attachment/abc".
     */
    public static final String EWEI_TICKET_ATTACHMENT = "/api/attachment/{contentUrl}";

    /**
     * 验证码图片: GET with a token made by the client, which submitTicket later sends as
     * verifyCodeNo. Public because VerificationCodeDialog loads it outside Retrofit.
     */
    public static final String EWEI_VERIFY_CODE_IMAGE = "/api/v1/verify_code/{verifyCodeNo}";
}
