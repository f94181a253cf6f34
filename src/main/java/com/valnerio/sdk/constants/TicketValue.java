/*
 * Shared constants for tickets and chat: request keys, ticket status names, numeric request-field
 * and chat-message type codes, reply type strings, push event types, and ticket property and field
 * names. Values are grouped by name prefix. The nested TicketQueryType enum pairs each query kind
 * with a string that getValue returns.
 */
package com.valnerio.sdk.constants;

public class TicketValue {

	/**
	 * Key for a ticket id. It uses camelCase, unlike the snake_case VALUE_ keys below.
	 */
	public static final String VALUE_TICKET_ID = "ticketId";

	/**
	 * Keys for ticket info, required marks and suggestions. The casing differs between keys, so
	 * each must be matched exactly as written.
	 */
	public static final String VALUE_TICKET_INFO = "ticket_info";
	public static final String VALUE_TICKET_REQUIRED = "required";
	public static final String VALUE_TICKET_SUGGEST = "ticket_suggest";
	
	/**
	 * Ticket status strings. Ticket.getStatus returns TICKET_STATUS_DELETED in place of any of
	 * these once the ticket's deleted flag is true.
	 */
	public static final String TICKET_STATUS_OPEN = "open";
	public static final String TICKET_STATUS_NEW = "new";
	public static final String TICKET_STATUS_SOLVED = "solved";
	public static final String TICKET_STATUS_CLOSED = "closed";
	public static final String TICKET_STATUS_DELETED = "deleted";
	
	/**
	 * Further status strings. None of the shown code maps between these and the statuses above.
	 */
	public static final String TICKET_STATUS_PENDING = "pending";
	public static final String TICKET_STATUS_SUSPENDED = "suspended";
	public static final String TICKET_STATUS_ASSIGN = "assigned";

	/**
	 * Request field codes are not contiguous: they run 1, 5, 6, 7, 10, 11. Code that loops over a
	 * range would hit values with no constant here, such as 2 to 4.
	 */
	public static final int REQUEST_TICKET_TOPIC = 1;
	public static final int REQUEST_TICKET_TYPE = 5;
	public static final int REQUEST_TICKET_SVC_CTG = 6;
	public static final int REQUEST_TICKET_PRIORITY = 7;
	public static final int REQUEST_TICKET_DESCRIPTION = 10;
	public static final int REQUEST_TICKET_ATTACHMENT = 11;

	/**
	 * 文本。
	 */
	public static final int TYPE_CHAT_TEXT = 1;

	/**
	 * 附件。
	 */
	public static final int TYPE_CHAT_ATTACHMENT = 2;

	/**
	 * 复合。
	 */
	public static final int TYPE_CHAT_COMPOSITE = 3;

	/**
	 * 位置。
	 */
	public static final int TYPE_CHAT_POSITION = 5;

	/**
	 * 扫描。
	 */
	public static final int TYPE_CHAT_SCAN = 6;

	/**
	 * 链接。
	 */
	public static final int TYPE_CHAT_URL = 7;

	/**
	 * 资产。
	 */
	public static final int TYPE_CHAT_ASSET = 8;

	/**
	 * Every reply type string shares the reply_ prefix, so the constant name and its value differ
	 * only in that prefix and case.
	 */
	public static final String TYPE_TICKET_REPLY_CHAT = "reply_chat";
	
	/**
	 * Reply types for text, article, map and scan content.
	 */
	public static final String TYPE_TICKET_REPLY_TEXT = "reply_text";
	public static final String TYPE_TICKET_REPLY_ARTICLE = "reply_article";
	public static final String TYPE_TICKET_REPLY_MAP = "reply_map";
	public static final String TYPE_TICKET_REPLY_SCAN = "reply_scan";

	/**
	 * Reply types for media and files. The TYPE_CHAT_* integer codes above are a separate set and
	 * are not mapped to these strings here.
	 */
	public static final String TYPE_TICKET_REPLY_IMG = "reply_img";
	public static final String TYPE_TICKET_REPLY_AUDIO = "reply_audio";
	public static final String TYPE_TICKET_REPLY_VIDEO = "reply_video";
	public static final String TYPE_TICKET_REPLY_FILE = "reply_file";
	public static final String TYPE_TICKET_REPLY_COMPOSITE = "reply_composite";

	// 内涵一摸一样的消息
	public static final String PUSH_TICKET_LOG = "ticket_log";

	// 新产生的评论
	public static final String PUSH_TICKET_COMMENT = "ticket_comment";

	// 只是更新了工单的部分字段
	public static final String PUSH_TICKET_CHANGE = "ticket_change";
	
	// 工单被命名为重要或者是取消了重要
	public static final String PUSH_TICKET_OPERATION = "ticket_operation";

	// 工单模板类型
	public static final String PROPERTIES_TYPE_TEMPLATE = "ticket_template";
	
	// 主题
	public static final String PROPERTIES_TYPE_SUBJECT = "subject";

	// 详细描述
	public static final String PROPERTIES_TYPE_DESCRIPTION = "ticket_description";

	/**
	 * Plain "description" is separate from PROPERTIES_TYPE_DESCRIPTION ("ticket_description"). The
	 * two keys are distinct, so using one in place of the other will not match.
	 */
	public static final String PROPERTIES_TYPE_ONLY_DESCRIPTION = "description";

	// 描述附件
	public static final String PROPERTIES_TYPE_ATTACHMENT = "description_attachment";

	// 联系人
	public static final String PROPERTIES_TYPE_REQUESTER = "requester";

	// 处理人
	public static final String PROPERTIES_TYPE_HANDLER = "handler";

	// 抄送人
	public static final String PROPERTIES_TYPE_CCS = "ccs";

	// 问题类型
	public static final String PROPERTIES_TYPE_TICKET_TYPE = "ticketType";

	// 服务目录
	public static final String PROPERTIES_TYPE_SERVICE_CATALOG = "serviceCatalog";

	// 计划时间
	public static final String PROPERTIES_TYPE_PLANTIME = "ticket_plantime";

	// 优先级
	public static final String PROPERTIES_TYPE_PRIORITY = "priority";
		
	//工单标签
	public static final String PROPERTIES_TYPE_TAGS = "tags";

	/**
	 * Property keys for verification code, phone, name and contact details, all in camelCase.
	 */
	public static final String PROPERTIES_TYPE_VERIFYCODE = "verifyCode";

	public static final String PROPERTIES_TYPE_PHONE = "phone";

	public static final String PROPERTIES_TYPE_NAME = "name";

	public static final String PROPERTIES_TYPE_CONTACT_MOBILEPHONE = "contactMobilePhone";

	public static final String PROPERTIES_TYPE_CONTACT_EMAIL  = "contactEmail";
	
	/**
	 * FIELD_ keys are separate from the PROPERTIES_TYPE_ keys. For example, FIELD_MOBILEPHONE is
	 * "mobilePhone" while PROPERTIES_TYPE_CONTACT_MOBILEPHONE is "contactMobilePhone".
	 */
	public static final String FIELD_EMAIL = "email";
	
	public static final String FIELD_EXTERNALID = "externalId";
	
	public static final String FIELD_MOBILEPHONE = "mobilePhone";
	
	public static final String FIELD_ACCOUNT = "account";

	/**
	 * 工单查询类型
	 */
	public enum TicketQueryType{
		/**
		 * Each constant passes its string to the constructor. For example, WAITEVALUATE carries
		 * "waitEvaluate" in camelCase, not the constant's own name.
		 */
		MINE("mine"),
		GROUP("group"),
		CC("cc"),
		WAITEVALUATE("waitEvaluate");
		
		/**
		 * This field is set only by the constructor and is never reassigned in this enum, although
		 * it is not final.
		 */
		private String value;
		private TicketQueryType(String value){
			this.value = value;
		}
		/**
		 * @return the value
		 */
		public String getValue() {
			return value;
		}
	}
}
