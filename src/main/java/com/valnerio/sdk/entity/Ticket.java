/*
 * Serializable ticket record. It ties together status, subject, priority, source, desk, catalog,
 * type, people, tags, copies, workflow, attachments, latest comment, metrics, evaluation and
 * custom fields. getStatus reports a deleted ticket as "deleted". getServiceDeskName formats the
 * desk name through Utils.
 */
package com.valnerio.sdk.entity;

import com.valnerio.sdk.constants.TicketValue;
import com.valnerio.sdk.utility.Utils;

import java.io.Serializable;
import java.util.List;

/**
 * 问题。
 */
public class Ticket implements Serializable {

	private static final long serialVersionUID = -4649958527680092883L;

	/**
	 * 编号。
	 */
	public Integer no;

	/**
	 * Id。
	 */
	public Integer id;

	/**
	 * The uid is a string, kept alongside the integer no and id.
	 */
	public String uId;

	/**
	 * 状态。
	 */
	public String status;

	/**
	 * 主题。
	 */
	public String subject;

	/**
	 * 来源。
	 */
	public String fromIp;

	/**
	 * 优先级。
	 */
	public String priority;

	/**
	 * 优先级名称。
	 */
	public String priorityname;

	/**
	 * 方式。
	 */
	public Via via;

	/**
	 * 服务台。
	 */
	public ServiceDesk serviceDesk;

	/**
	 * 服务目录。
	 */
	public ServiceCatalog serviceCatalog;

	/**
	 * 工单类型。
	 */
	public TicketType ticketType;

	/**
	 * 客服。
	 */
	public Engineer engineer;

	/**
	 * 用户。
	 */
	public User requester;

	/**
	 * 处理人。
	 */
	public User user;



	/**
	 * 标签。
	 */
	public List<Tag> tags;

	/**
	 * 抄送人(ccs)。
	 */
	public List<CopyTo> ccs;

	/**
	 * 创建时间。
	 */
	public String createdAt;

	/**
	 * 删除。
	 */
	public Boolean deleted;

	/**
	 * updatedAt。
	 */
	public String updatedAt;

	/**
	 * 流程审批。
	 */
	public Integer activitiWorkflowTemplateId;

	/**
	 * The deletion type is a plain string with no constant defined for it here.
	 */
	public String deleteType;

	/**
	 * 工作流。
	 */
	public WorkflowTemplate workflowTemplate;

	/**
	 * 内容附件。
	 */
	public List<UploadAttachment> mUaList;

	/**
	 * 最新评论。
	 */
	public TicketComment ticketComment;

	/**
	 * 问题log
	 */
	public TicketMetric ticketMetric;

	public Evaluate evaluate;

	public List<TicketCustomField> ticketCustomFields;

	/**
	 * This getter also writes to the field. If deleted is Boolean.TRUE, status is overwritten with
	 * "deleted". For example, with status "open" and deleted true, it returns "deleted" and the
	 * field now holds "deleted", even if deleted is later set to false. A null or false deleted
	 * leaves status as it is.
	 */
	public String getStatus() {
		if (deleted!=null&&deleted){
			status = TicketValue.TICKET_STATUS_DELETED;
		}
		return status;
	}

	/**
	 * Passes serviceDesk.name through Utils.chgServiceDeskName. Returns an empty string when there
	 * is no service desk.
	 */
	public String getServiceDeskName() {
		return serviceDesk != null ? Utils.chgServiceDeskName(serviceDesk.name) : "";
	}


	/**
	 * Sets only the id. Every other field stays null.
	 */
	public Ticket(Integer id) {
		this.id = id;
	}


	public Ticket() {

	}


}
