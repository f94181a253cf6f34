/*
 * Stores chat log messages in the SQLite table tab_message, one row per message. The whole message
 * is kept as JSON in the message column, and a few of its fields are copied into their own columns
 * for filtering and sorting. Every query and delete is scoped to the current box uid from
 * ChatMessageBox, which insert stores in uniquekey, so rows of other boxes stay out of results.
 * SQL is built as strings, with caller text passed through escape. Reads go through
 * getDatabase().rawQuery, close their cursor in finally, and log failures instead of throwing.
 */
package com.valnerio.sdk.utility.sqlitedao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.valnerio.sdk.base.BaseSqlite;
import com.valnerio.sdk.entity.ChatLogMessage;
import com.valnerio.sdk.utility.ChatMessageBox;
import com.valnerio.sdk.utility.DateUtils;
import com.valnerio.sdk.utility.GsonHelper;
import com.valnerio.sdk.utility.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息本地化抽取类
 */
public class MessageDao extends BaseSqlite {
	/**
	 * Column names of tab_message; ID maps to messageId, the integer primary key whose
	 * auto-assigned value follows insert order.
	 */
	private static enum MessageField {
		UID("uid"), CHATID("chatid"), CHATUID("chatuid"), TIMEINTERVAL("timeinterval"), MESSAGE("message"), UNIQUEKEY(
				"uniquekey"), ID("messageId");
		private String messageField;

		MessageField(String field) {
			this.messageField = field;
		}

		public String getField() {
			return this.messageField;
		}
	}

	public MessageDao(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return "tab_message";
	}

	/**
	 * 转义SQL字符串中的单引号
	 */
	private static String escape(Object value) {
		// Doubles each single quote so a value can sit inside a '...' SQL literal; for example
		// O'Neil becomes O''Neil. A null value becomes the text null.
		return String.valueOf(value).replace("'", "''");
	}

	@Override
	protected void createTable() {
		StringBuilder sql = new StringBuilder("CREATE TABLE \"tab_message\" (\"")
				.append(MessageField.ID.getField()).append("\" INTEGER PRIMARY KEY ,").append("\"")
				.append(MessageField.UID.getField()).append("\"  TEXT NOT NULL,").append("\"")
				.append(MessageField.CHATID.getField()).append("\"  INTEGER,").append("\"")
				.append(MessageField.CHATUID.getField()).append("\" TEXT NOT NULL,").append("\"")
				.append(MessageField.TIMEINTERVAL.getField()).append("\"  TEXT NOT NULL,").append("\"")
				.append(MessageField.UNIQUEKEY.getField()).append("\"  TEXT,").append("\"")
				.append(MessageField.MESSAGE.getField()).append("\"  TEXT);");
		// Dropping first means any rows already in tab_message are discarded whenever this runs.
		execSql("DROP TABLE IF EXISTS tab_message");
		execSql(sql.toString());
	}

	/*
	 * 插入消息
	 */
	public void insertMessage(ChatLogMessage message) {
		if (message == null) {
			return;
		}
		// Removing the row with the same uid in this box first makes the insert a replace; the new
		// row gets a fresh, larger messageId, so it sorts as newer by id.
		deleteMessage(message.uid);
		StringBuilder sql = new StringBuilder("INSERT INTO  \"tab_message\" (\"")
				.append(MessageField.UID.getField()).append("\",").append("\"")
				.append(MessageField.CHATUID.getField()).append("\",").append("\"")
				.append(MessageField.CHATID.getField()).append("\",").append("\"")
				.append(MessageField.TIMEINTERVAL.getField()).append("\",").append("\"")
				.append(MessageField.UNIQUEKEY.getField()).append("\",").append("\"")
				.append(MessageField.MESSAGE.getField()).append("\") values (");
		sql.append("'" + escape(message.uid) + "'");
		sql.append(",'" + escape(message.chatUid) + "'");
		// A null chatId appends the bare SQL keyword null, stored as NULL in the integer column,
		// rather than a quoted string.
		sql.append(message.chatId != null ? "," + message.chatId : "," + null);
		sql.append(",'" + DateUtils.getTimestampStr(message.createdAt) + "'");
		// Tags the row with the current box so later queries scoped by uniquekey see it.
		sql.append(",'" + ChatMessageBox.getBoxUid() + "'");
		// The full object is serialised so the query methods can rebuild it with
		// GsonHelper.fromJson.
		sql.append(",'" + escape(GsonHelper.toJson(message)) + "')");
		execSql(sql.toString());
	}

	public void updateChatId(String chatUid, Integer chatId) {
		// Sets the chat id on every row of the current box with this chatUid, not only one; a null
		// chatId appends null and clears the column.
		StringBuilder sql = new StringBuilder("UPDATE \"tab_message\" SET \"")
				.append(MessageField.CHATID.getField()).append("\"=").append(chatId).append(" WHERE ")
				.append(MessageField.UNIQUEKEY.getField()).append(" = '").append(ChatMessageBox.getBoxUid()).append("'")
				.append(" AND ").append(MessageField.CHATUID.getField()).append(" = '").append(escape(chatUid)).append("' ");
		execSql(sql.toString());
	}
	
	/**
	 * 找到最后一条log的id
	 * @return
	 */
	public Integer findLastChatId(){
		Integer chatId = null;
		// Picks the chat id of the row with the greatest timeinterval in the current box; the
		// column is TEXT, so the ordering compares stored text. Returns null when the database is
		// missing, no row exists or the query fails.
		StringBuilder sql = new StringBuilder("SELECT ").append(MessageField.CHATID.getField()).append(" FROM ")
				.append("tab_message").append(" WHERE ").append(MessageField.UNIQUEKEY.getField())
				.append(" = '").append(ChatMessageBox.getBoxUid()).append("'");
		sql.append(" ORDER BY ").append(MessageField.TIMEINTERVAL.getField()).append(" DESC LIMIT 1 ");
		
		if (getDatabase() == null) {
			return chatId;
		}
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(sql.toString(), null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// 存在记录; a row stored without a chat id gives null, not 0.
					int column = cursor.getColumnIndex(MessageField.CHATID.getField());
					chatId = cursor.isNull(column) ? null : cursor.getInt(column);
				}
			}
		}
		catch (Exception e) {
			LogUtils.e(TAG, e.toString());
		}
		finally {
			if (cursor != null) cursor.close();
		}
		return chatId;
	}
	
	public String findChatUid(Integer chatId) {
		String chatUid = null;
		// Returns the chatUid of the newest row in the current box whose chatid matches, or null
		// in the same cases as findLastChatId.
		StringBuilder sql = new StringBuilder("SELECT ").append(MessageField.CHATUID.getField()).append(" FROM ")
				.append("tab_message").append(" WHERE ").append(MessageField.UNIQUEKEY.getField())
				.append(" = '").append(ChatMessageBox.getBoxUid()).append("'").append(" AND ")
				.append(MessageField.CHATID.getField()).append(" = '").append(chatId).append("' ");
		sql.append(" ORDER BY ").append(MessageField.TIMEINTERVAL.getField()).append(" DESC LIMIT 1 ");
		LogUtils.i(TAG, "sqlStr-----" + sql.toString());
		if (getDatabase() == null) {
			return chatUid;
		}
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(sql.toString(), null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// 存在记录
					chatUid = cursor.getString(cursor.getColumnIndex(MessageField.CHATUID.getField()));
				}
			}
		}
		catch (Exception e) {
			LogUtils.e(TAG, e.toString());
		}
		finally {
			if (cursor != null) cursor.close();
		}
		return chatUid;
	}

	/**
	 * Returns up to limit messages of the current box, newest first, rebuilt from their JSON; an
	 * empty list comes back when nothing matches or the query fails.
	 */
	public List<ChatLogMessage> queryLogs(int limit, String messageUid, String excludeChatUid) {
		List<ChatLogMessage> logList = new ArrayList<ChatLogMessage>();
		Cursor cursor = null;
		try {
			// 查询数据
			StringBuilder sqlStr = new StringBuilder("SELECT ").append(MessageField.MESSAGE.getField()).append(" FROM ")
					.append("tab_message").append(" WHERE ").append(MessageField.UNIQUEKEY.getField())
					.append(" = '").append(ChatMessageBox.getBoxUid()).append("'");

			if (!TextUtils.isEmpty(excludeChatUid)) {
				sqlStr.append(" AND ").append(MessageField.CHATUID.getField()).append(" != '" + escape(excludeChatUid) + "' ");
			}

			if (!TextUtils.isEmpty(messageUid)) {
				// Paging keeps only rows with a messageId below that of the row whose uid is
				// messageUid. If no such row exists, ifnull substitutes 9999999, so every row with
				// a smaller id qualifies. Example: the messageUid row has id 40, so rows with ids
				// up to 39 are candidates.
				sqlStr.append(" AND ").append(MessageField.ID.getField()).append(" < ")
						.append("ifnull(( SELECT ").append(MessageField.ID.getField()).append(" AS id FROM ")
						.append("tab_message")
						.append(" WHERE ").append(MessageField.UID.getField()).append(" = '" + escape(messageUid) + "'),")
						.append(9999999).append(")");
			}
			// Ties on timeinterval fall back to messageId, so among them the rows inserted later
			// come first.
			sqlStr.append(" ORDER BY ").append(MessageField.TIMEINTERVAL.getField()).append(" DESC,")
					.append(MessageField.ID.getField()).append(" DESC");

			sqlStr.append(" limit ").append(limit);
			LogUtils.i(TAG, "queryLogs-----" + sqlStr.toString());
			cursor = getDatabase().rawQuery(sqlStr.toString(), null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ChatLogMessage message = GsonHelper.fromJson(cursor.getString(cursor.getColumnIndex(MessageField.MESSAGE
							.getField())), ChatLogMessage.class);
					logList.add(message);
				}
			}
		}
		catch (Exception e) {
			LogUtils.e(TAG, e.toString());
		}
		finally {
			if (cursor != null) cursor.close();
		}
		return logList;
	}
	
	/**
	 * Returns null for a null chatId. Otherwise it finds the chatUid of a row carrying that chatid
	 * and returns every message of the current box with that chatUid, oldest first. An empty list
	 * means no match or a failed query.
	 */
	public List<ChatLogMessage> queryLogForChatId(Integer chatId) {
		if (chatId == null) {
			return null;
		}
		List<ChatLogMessage> logList = new ArrayList<ChatLogMessage>();
		Cursor cursor = null;
		try {
			// 查询数据
			StringBuilder sqlStr = new StringBuilder("SELECT * FROM tab_message WHERE ")
					.append(MessageField.UNIQUEKEY.getField()).append(" = '").append(ChatMessageBox.getBoxUid())
					.append("'");
			sqlStr.append(" AND ").append(MessageField.CHATUID.getField()).append(" = ");
			sqlStr.append("( SELECT ").append(MessageField.CHATUID.getField()).append(" AS id FROM ")
					.append("tab_message")
					.append(" WHERE ").append(MessageField.CHATID.getField()).append(" = '" + chatId + "' ");
			sqlStr.append("limit 1 )");

			sqlStr.append(" ORDER BY ").append(MessageField.TIMEINTERVAL.getField()).append(" ASC,")
					.append(MessageField.ID.getField()).append(" ASC");
			LogUtils.i(TAG, "queryLogs-----" + sqlStr.toString());
			cursor = getDatabase().rawQuery(sqlStr.toString(), null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ChatLogMessage message = GsonHelper.fromJson(cursor.getString(cursor.getColumnIndex(MessageField.MESSAGE
							.getField())), ChatLogMessage.class);
					logList.add(message);
				}
			}
		}
		catch (Exception e) {
			LogUtils.e(TAG, e.toString());
		}
		finally {
			if (cursor != null) cursor.close();
		}
		return logList;
	}

	public void clearMessage() {
		// Deletes only the current box's rows; rows of other boxes remain.
		execSql("DELETE FROM tab_message WHERE " + MessageField.UNIQUEKEY.getField() + " = '"
				+ ChatMessageBox.getBoxUid() + "'");
	}

	public void deleteMessage(String uid) {
		execSql("DELETE FROM tab_message WHERE " + MessageField.UNIQUEKEY.getField() + " = '"
				+ ChatMessageBox.getBoxUid() + "' AND " + MessageField.UID.getField() + " = '" + escape(uid) + "'");
	}

	/**
	 * 关闭数据库
	 */
	@Override
	public void closeDataBase() {
		super.closeDataBase();
	}
}
