package com.solnebex.db;

import android.database.Cursor;
import android.util.Log;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.entity.BillPaymentsEntity;
import com.solnebex.entity.CategoryEntity;
import com.solnebex.entity.ClientEntity;
import com.solnebex.entity.DeskEntity;
import com.solnebex.entity.DeskPositionEntity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.entity.ItemEntity;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.OrderItemsHistory;
import com.solnebex.entity.OrderOpenEntity;
import com.solnebex.entity.OrderPrintedNr;
import com.solnebex.entity.SqlStore;
import com.solnebex.entity.UserEntity;
import com.solnebex.util.Const;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SolneBexSqlDAO extends SqlDAO {

	private Map<String, String> sqlStore;
	
	public enum CATEGORIES_STATUS{
		NULL, ORDER, STORAGE, VONALKOD, SZERVIZDIJ
	}
	
	enum INIT_TABLES {
		items,categories,users
	}
	
	private String getBillNameForReprint(int orderId, String orderDeviceId) throws Exception {
		String billName = null;
		
		String strOrderId = toSqlValue(orderId);
		String strOrderDeviceId = toSqlValue(orderDeviceId);
		
		String sql = " SELECT guest_id, guest_device_id, desk_id, staff_id, fast_sell "
				+ " FROM orders "
				+ " WHERE id =" + strOrderId + " "
				+ " AND device_id = " + strOrderDeviceId + " ";
		
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (Util.isSet(cursor.getString(0)) && Util.isSet(cursor.getString(1))) {
				GuestEntity guest = getGuest(Util.toInt(cursor.getString(0)), cursor.getString(1));
				if (guest != null) {
					billName = guest.getName();
				} else {
					billName = "";
				}
			} else if (Util.isSet(cursor.getString(2))) {
				DeskEntity desk = getDesk(Util.toInt(cursor.getString(2)));
				if (desk != null) {
					billName = desk.getName();
				} else {
					billName = "";
				}
			} else if (Util.isSet(cursor.getString(3))) { // Staff id
				UserEntity user = getUser(Util.toInt(cursor.getString(3)), null);
				if (user != null) {
					billName = user.getName();
				} else {
					billName = "";
				}
			} else if (Util.isSet(cursor.getString(4))) { // Fast sell order
				billName = App.getContext().getResources().getString(R.string.fast_sell);
			}
			
			cursor.moveToNext();
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return billName;
	}
	
	private GuestEntity getGuestForBillReprint(int orderId, String orderDeviceId) throws Exception {
		GuestEntity guest = null;
		
		String strOrderId = toSqlValue(orderId);
		String strOrderDeviceId = toSqlValue(orderDeviceId);
		
		String sql = " SELECT guest_id, guest_device_id "
				+ " FROM orders "
				+ " WHERE id =" + strOrderId + " "
				+ " AND device_id = " + strOrderDeviceId + " ";
		
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (Util.isSet(cursor.getString(0)) && Util.isSet(cursor.getString(1))) {
				guest = getGuest(Util.toInt(cursor.getString(0)), cursor.getString(1));
			}
			cursor.moveToNext();
		}
		if (cursor != null) cursor.close();
		
		return guest;
	}
	
	public void deleteNetworkErrorLog() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" DELETE FROM sql_store WHERE priority = 5");
		executeSql(sql);
		
		sql.setLength(0);
		sql.append(" DELETE FROM client_log"
				+ " WHERE name = " + toSqlValue(Const.LOG_TYPES.EXCEPTION.toString())
				+ " AND user_id = -2");
		executeSql(sql);
	}
	
	public void handleExceptionInSqlStore() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT COUNT(*) FROM sql_store WHERE priority = 5");
		int sqlStoreNetworkErrCount = simpleLoadInt(sql);
		if (sqlStoreNetworkErrCount > 39) {
			deleteNetworkErrorLog();
		}
	}
	
	/**
	 * Return a maximum 30 records order by priority and id
	 */
	public List<SqlStore> getLocalhostSqlStoreData(String targetIp) {
		List<SqlStore> resultList = new ArrayList<SqlStore>();
		
		String strTargetIp = toSqlValue(targetIp);
		
		String query = 
			" SELECT id, sql, device_id, table_name, priority, dirty"
			+ " FROM sql_store WHERE priority = 1"
			+ " AND id NOT IN "
			+ " \t\t(SELECT id FROM sql_store_dirty WHERE target_ip = " + strTargetIp + ")"
			+ " ORDER BY priority, id LIMIT 0, 30";
		Cursor c = db.rawQuery(query, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			SqlStore sqlStore = new SqlStore();
			sqlStore.setId(c.getInt(0));
			sqlStore.setSql(c.getString(1));
			sqlStore.setDeviceId(c.getString(2));
			sqlStore.setTableName(c.getString(3));
			sqlStore.setPriority(c.getInt(4));
			sqlStore.setDirty(c.getString(5));
			
			resultList.add(sqlStore);
			
			c.moveToNext();
		}
		
		if (c != null) {
			c.close();
		}
		
		return resultList;
	}
	
	/**
	 * Marks the sql_store row as already sent to the target
	 */
	public void insertSqlStoreDirty(Integer id, String targetIp) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO sql_store_dirty (id, target_ip) VALUES (");
		sql.append(toSqlValue(id)).append(",").append(toSqlValue(targetIp));
		sql.append(")");
		
		executeSql(sql);
	}
	
	public void executeIncomingSql(String sql) throws Exception {
		if (sql.contains("devices")) {
			Log.d("", "");
		}
		executeSql(handleSqlliteMySqlDifferencesReverse(sql));
	}
	
	public void insertIncomingSql(String id, String sourceDeviceId) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO incoming_sql (sql_id, source_device_id) VALUES (");
		sql.append(toSqlValue(id)).append(",").append(toSqlValue(sourceDeviceId));
		sql.append(")");
		
		executeSql(sql);
	}
	
	public boolean validateIncomingSql(String id, String sourceDeviceId) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT 1 FROM incoming_sql WHERE");
		sql.append(" sql_id = ").append(toSqlValue(id));
		sql.append(" AND source_device_id = ").append(toSqlValue(sourceDeviceId));
		
		return !Util.isSet(simpleLoadString(sql));
	}
	
	public void deleteIncomingSql(String id, String sourceDeviceId) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM incoming_sql WHERE");
		sql.append(" sql_id = ").append(toSqlValue(id));
		sql.append(" AND source_device_id = ").append(toSqlValue(sourceDeviceId));
		
		executeSql(sql);
	}
	
	public int getIncomingSqlSize() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT count(*) FROM incoming_sql ");
		
		return simpleLoadInt(sql);
	}
	
	public List<String[]> getIncomingSqlContent() throws Exception {
		StringBuilder query = new StringBuilder();
		query.append("SELECT sql_id, source_device_id FROM incoming_sql ");
		
		Cursor c = db.rawQuery(query.toString(), null);
		c.moveToFirst();
		List<String[]> resultList = new ArrayList<String[]>();
		while (!c.isAfterLast()) {
			resultList.add(new String[]{c.getString(0), c.getString(1)});
			c.moveToNext();
		}
		if (c != null) c.close();
		
		return resultList;
	}

	public void truncateDesk(){
		try {
			String query = "DELETE FROM desks";
			executeSql(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void createDesk() {
        try {
            String insertDesk1 = "insert into desks (name, pos_x, pos_y, visible) VALUES ('a123',836,115,'Y')";
            executeSql(insertDesk1);
            String insertDesk2 = "insert into desks (name, pos_x, pos_y, visible) VALUES ('b123',836,50,'Y')";
            executeSql(insertDesk2);
            String insertDesk3 = "insert into desks (name, pos_x, pos_y, visible) VALUES ('c123',836,100,'Y')";
            executeSql(insertDesk3);
            String insertDesk4 = "insert into desks (name, pos_x, pos_y, visible) VALUES ('d123',836,150,'Y')";
            executeSql(insertDesk4);
            String insertDesk5 = "insert into desks (name, pos_x, pos_y, visible) VALUES ('e123',836,200,'Y')";
            executeSql(insertDesk5);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * GET Desks
     */
    public List<DeskEntity> getTables() {
        String getTables = "SELECT id, pos_x, pos_y, name, visible FROM desks WHERE visible = 'Y' ";
        Cursor cursor = db.rawQuery(getTables, null);
        cursor.moveToFirst();
        List<DeskEntity> list = new LinkedList<DeskEntity>();
        while (!cursor.isAfterLast()) {
            DeskEntity deskTmp = new DeskEntity();
            deskTmp.setId(cursor.getInt(0));
            deskTmp.setPosX(cursor.getInt(1));
            deskTmp.setPosY(cursor.getInt(2));
            deskTmp.setName(cursor.getString(3));
            deskTmp.setVisible(cursor.getString(4));
            list.add(deskTmp);
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

	public String getClientPassword() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("");
		sql.append(" SELECT password FROM client ");
		return simpleLoadString(sql.toString());
	}

	public void saveClient(ClientEntity client) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO client (name, password) VALUES (");
		sql.append("");
		sql.append(toSqlValue(client.getName())).append(", ");
		sql.append(toSqlValue(client.getPassword()));
		sql.append(")");
		
		executeSql(sql);
	}	
	
	public void saveDeskPosition() throws Exception {
		StringBuilder sql = new StringBuilder();
		
		for (DeskEntity desk : getDesks()) {
			// Check if the coordinates are placed in the desk_position table.
			sql.setLength(0);
			sql.append("SELECT 1 FROM desk_position WHERE desk_id = ");
			sql.append(toSqlValue(desk.getId()));
			sql.append(" AND device_id = ");
			sql.append(toSqlValue(App.getDeviceId_2()));
			int foundCount = simpleLoadInt(sql);
			
			if (foundCount != 1) {
				sql.setLength(0);
				sql.append("INSERT INTO desk_position ");
				sql.append(" (desk_id, device_id, pos_x, pos_y, created_at)");
				sql.append(" VALUES (");
				sql.append(toSqlValue(desk.getId()));
				sql.append(", ");
				sql.append(toSqlValue(App.getDeviceId_2()));
				sql.append(", ");
				sql.append(toSqlValue(desk.getPosX()));
				sql.append(", ");
				sql.append(toSqlValue(desk.getPosY()));
				sql.append(", ");
				sql.append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
				sql.append(" )");
				
				executeSql(sql);
				insertSqlStore(new SqlStore(sql, CreateTables.TABLES.DESK_POSITION.name()));
			}
		}
	}
	
	public void updateDeskPosition(DeskPositionEntity deskPosition) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE desk_position SET ");
		sql.append(" pos_x = ").append(toSqlValue(deskPosition.getPosX()));
		sql.append(" ,pos_y = ").append(toSqlValue(deskPosition.getPosY()));
		sql.append(" WHERE desk_id = ").append(toSqlValue(deskPosition.getDeskId()));
		sql.append(" AND device_id = ").append(toSqlValue(deskPosition.getDeviceId()));
		
		executeSql(sql);
		insertSqlStore(new SqlStore(sql, CreateTables.TABLES.DESK_POSITION.name()));
	}
	
	public DeskPositionEntity getDeskPosition(int deskId) {
		String strDeskId = toSqlValue(deskId);
		String strDeviceId2 = toSqlValue(App.getDeviceId_2());
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT pos_x, pos_y FROM desk_position WHERE desk_id = ");
		sql.append(strDeskId);
		sql.append(" AND device_id = ");
		sql.append(strDeviceId2);
		
		Cursor c = db.rawQuery(sql.toString(), null);
		c.moveToFirst();
		
		DeskPositionEntity deskPositionEntity = new DeskPositionEntity();
		while (!c.isAfterLast()) {
			deskPositionEntity.setDeskId(deskId);
			deskPositionEntity.setDeviceId(App.getDeviceId_2());
			deskPositionEntity.setPosX(c.getInt(0));
			deskPositionEntity.setPosY(c.getInt(1));
			c.moveToNext();
		}
		
		if (c != null) {
			c.close();
		}
		
		return deskPositionEntity;
	}
	
	public void saveOrderItemsHistory(OrderItemsHistory orderItemsHistory) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO order_items_history");
		sql.append(" (order_item_id, order_item_device_id, type, value, user_id, device_id, created_at)");
		sql.append(" VALUES (");
		sql.append(toSqlValue(orderItemsHistory.getOrderItemId())).append(",");
		sql.append(toSqlValue(orderItemsHistory.getOrderItemDeviceId())).append(",");
		sql.append(toSqlValue(orderItemsHistory.getType())).append(",");
		sql.append(toSqlValue(orderItemsHistory.getValue())).append(",");
		sql.append(toSqlValue(orderItemsHistory.getUserId())).append(",");
		sql.append(toSqlValue(App.getDeviceId_2())).append(",");
		sql.append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
		sql.append(")");
		
		executeSql(sql);
		
		sqlStore.put(sql.toString(), CreateTables.TABLES.ORDER_ITEMS_HISTORY.name());
	}

	// Automatically close previous fast_sell orders.
	public void closeOpenFastSellOrder() throws Exception {
		closeOpenOrder();
	}
	
	public void closeOpenOrder() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT id, device_id FROM orders ");
		sql.append(" WHERE fast_sell IS NOT NULL ");
		sql.append(" AND finished_at IS NULL");
		sql.append(" AND device_id = ").append(toSqlValue(App.getDeviceId_2()));
		Cursor cursor = db.rawQuery(sql.toString(), null);
		cursor.moveToFirst();
		
		List<OrderEntity> orderList = new ArrayList<OrderEntity>();
		while (!cursor.isAfterLast()) {
			OrderEntity orderEntity = new OrderEntity();
			orderEntity.setId(cursor.getInt(0));
			orderEntity.setDeviceId(cursor.getString(1));
			orderList.add(orderEntity);
			cursor.moveToNext();
		}
		if (cursor != null) cursor.close();
		
		for (OrderEntity order : orderList) {
			deleteFastSell(order.getId(), order.getDeviceId(), false);
		}		
	}
	
	public void deletePrintedOrderNr(OrderPrintedNr printedOrderNr) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" DELETE FROM order_printed_nr").append(" WHERE printed_nr = ");
		sql.append(toSqlValue(printedOrderNr.getPrintedNr()));
		
		executeSql(sql);
	}

	public String getClientScheme() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT value FROM environment_prop WHERE env_key = ").append(toSqlValue("client_scheme"));
		
		return simpleLoadString(sql.toString());
	}

	public ItemEntity getServiceChargeItemRowEntity() throws Exception {
		StringBuilder sql = new StringBuilder();
		
		sql.append(" SELECT id FROM items WHERE category_id = ");
		sql.append(" (SELECT id FROM categories WHERE status = " + CATEGORIES_STATUS.SZERVIZDIJ.ordinal() + ")");
		
		int itemId = simpleLoadInt(sql);
		
		return Util.isSet(itemId) ? getItem(itemId, 1.0) : null;
	}
	
	private boolean isCategoryServiceChargeYn(int categoryId) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT service_charge_yn FROM categories WHERE id = ").append(categoryId);
		
		return Util.toBoolean(simpleLoadString(sql.toString()));
	}

	public void saveBillPayments(BillPaymentsEntity billPayments) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO bill_payments");
		sql.append(" (bill_id, bill_device_id, payment_type_id, amount, created_at, updated_at)");
		sql.append(" VALUES (");
		sql.append(toSqlValue(billPayments.getBillId())).append(",");
		sql.append(toSqlValue(billPayments.getBillDeviceId())).append(",");
		sql.append(toSqlValue(billPayments.getPaymentTypeId())).append(",");
		sql.append(toSqlValue(billPayments.getAmount())).append(",");
		sql.append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis()))).append(",");
		sql.append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
		sql.append(")");
		
		executeSql(sql);
		
		sqlStore.put(sql.toString(), CreateTables.TABLES.BILL_PAYMENTS.name());
	}
	
	public List<CategoryEntity> getServiceChargeCategories() {
		StringBuilder sql = new StringBuilder();
		sql.append(getCategorySql());
		sql.append(" WHERE status = ").append(CATEGORIES_STATUS.SZERVIZDIJ.ordinal()).append(" ");
		sql.append(" AND deleted_at IS NULL");
		sql.append(" ORDER BY sort, name");
	
		return loadCategories(sql.toString());
	}
	
	public List<ItemEntity> getServiceChargeItems(int categoryId) {
		return loadItems(categoryId, false);
	}
	
	// Moves the open items of the other orders into the first one and closes the others.
	public void consolidationOfMultipleOrder(List<OrderOpenEntity> orderOpenEntityList) throws Exception {
		OrderOpenEntity selectedOrderOpenEntity = orderOpenEntityList.get(0);
		
		StringBuilder sql = new StringBuilder();
		
		try {
			beginTransaction();
			
			for (int i=1; i<orderOpenEntityList.size(); i++) {
				OrderOpenEntity orderOpenEntity = orderOpenEntityList.get(i);
				
				// 0. Modify order_items tables.
				sql.setLength(0);
				sql.append(" UPDATE order_items SET");
				sql.append(" order_id = ").append(toSqlValue(selectedOrderOpenEntity.getOrderId()));
				sql.append(" ,order_device_id = ").append(toSqlValue(selectedOrderOpenEntity.getOrderDeviceId()));
				sql.append(" ,updated_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
				sql.append(" WHERE bill_id IS NULL AND bill_device_id IS NULL");
				sql.append(" AND order_id = ").append(toSqlValue(orderOpenEntity.getOrderId()));
				sql.append(" AND order_device_id = ").append(toSqlValue(orderOpenEntity.getOrderDeviceId()));
				executeSql(sql.toString());
				
				sqlStore.put(sql.toString(), CreateTables.TABLES.ORDER_ITEMS.name());
				
				// Close the former order.
				sql.setLength(0);
				sql.append(" UPDATE orders SET");
				sql.append(" finished_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
				sql.append(" ,updated_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
				sql.append(" WHERE id = ").append(toSqlValue(orderOpenEntity.getOrderId()));
				sql.append(" AND device_id = ").append(toSqlValue(orderOpenEntity.getOrderDeviceId()));
				executeSql(sql.toString());
				
				sqlStore.put(sql.toString(), CreateTables.TABLES.ORDERS.name());
			}
			
			setTransactionSuccessful();
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			endTransaction();
		}
	}
	
	private String getCategorySql() {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT id, name, parent_id, visible, status, printer_id, stand FROM categories ");
		return sql.toString();
	}
	
	private String guestFieldList() {
		StringBuilder sql = new StringBuilder();
		sql.append("id, device_id, name, email, phone, discount, regular, created_at, updated_at, deleted_at");
		
		return sql.toString();
	}
}
