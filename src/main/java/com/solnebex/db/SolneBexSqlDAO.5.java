package com.solnebex.db;

import android.database.Cursor;

import com.solnebex.App;
import com.solnebex.entity.DeskEntity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.entity.ItemEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.OPERATION_TYPE;
import com.solnebex.entity.OrderItemsHistory;
import com.solnebex.entity.OrderOpenEntity;
import com.solnebex.entity.QUANTITY_TYPE_ENUM;
import com.solnebex.entity.SqlStore;
import com.solnebex.util.Const;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolneBexSqlDAO extends SqlDAO {
	private Map<String, String> sqlStore;

	public void insertStorage(ItemRowEntity itemRowEntity, OPERATION_TYPE OperationType) throws Exception {
		// A sale takes the quantity out of stock, every other operation puts it back
		int multiplier = OperationType.getId() == OPERATION_TYPE.ELADAS_VISSZA.getId() ? 1: -1;
		// This override leaves the -1 from the line above only for ELADAS. Every other operation,
		// ELADAS_VISSZA included, ends up with +1.
		if (OperationType.getId() != OPERATION_TYPE.ELADAS.getId()) {
			multiplier = 1;
		}
		if ("Y".equals(itemRowEntity.getItem().getRecipe())) {
			// Recipe items are also booked per ingredient; their purchase price is the sum of the ingredients
			Integer storageItemId;
			Double price;
			Double entryPrice = 0.0d;
			Double deltaQuantity = Double.valueOf(0.0d);
			StringBuilder selectStatement = new StringBuilder();
			selectStatement.append("SELECT ingredients_id, quantity FROM recipes WHERE item_id = ").append(toSqlValue(itemRowEntity.getItem().getId()));
			Cursor cursor = this.db.rawQuery(selectStatement.toString(), null);
			cursor.moveToFirst();
			// Keyed and sorted by ingredient id. If a recipe lists the same ingredient twice, only
			// the last row's quantity is kept.
			Map<Integer, String> itemIdQuantity = new TreeMap<>();
			for (cursor.moveToFirst(); cursor.isAfterLast() != Boolean.valueOf(true).booleanValue(); cursor.moveToNext()) {
				 storageItemId = cursor.getInt(0);
				 price = cursor.getDouble(1);
				 // Stores the ingredient quantity used by this row as a string. For example, 2
				 // portions times 0.15 per portion gives "0.3".
				 itemIdQuantity.put(storageItemId, Double.valueOf(itemRowEntity.getQuantity() * price).toString());
			}
			for (Map.Entry<Integer, String> entry : itemIdQuantity.entrySet()) {
				 ItemEntity itemEntity = getItem(entry.getKey(), 1.0d);
				 // Despite its name, this is a cost, not a quantity. For example, a purchase price
				 // of 400 times 0.3 used gives 120.
				 deltaQuantity = Double.valueOf(itemEntity.getPriceIn().doubleValue() * Double.valueOf(entry
						.getValue()).doubleValue());
				 entryPrice += deltaQuantity;
				 // Ingredient rows take the order item's device id as their own device_id. The
				 // item's own row below uses this tablet's device id instead.
				 executeInsertStorage(itemRowEntity.getCreatedBy(), itemEntity.getId(), deltaQuantity.doubleValue(),
						Double.valueOf(multiplier * Double.valueOf(entry.getValue()).doubleValue()), 
						itemRowEntity.getDeviceId(), itemRowEntity.getId(), itemRowEntity.getDeviceId(), OperationType.getId());
			}
			// Overwrites the recipe item's purchase price with the summed ingredient cost for the
			// whole row, so the totalPrice computation below starts from it.
			itemRowEntity.getItem().setPriceIn(entryPrice);
			cursor.close();
		}
		double totalPrice = itemRowEntity.getItem().getPriceIn().doubleValue();
		// Only weighed items scale the purchase price by quantity. For example, 0.5 kg at 1000
		// gives 500. Other items book priceIn as it stands.
		if (itemRowEntity.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.MERLEGES.getId()) {
			totalPrice =  itemRowEntity.getItem().getPriceIn() * itemRowEntity.getQuantity();
		}
		executeInsertStorage(itemRowEntity.getCreatedBy(), itemRowEntity.getItem().getId(), totalPrice,
				Double.valueOf(itemRowEntity.getQuantity()) * multiplier, App.getDeviceId_2(), itemRowEntity.getId(),
				itemRowEntity.getDeviceId(), OperationType.getId());
	}

	/**
	 * The new id is the highest storage id for this tablet's device plus one. The statement text
	 * is recorded in sqlStore, so sqlStore must be non-null; only moveOrder sets it.
	 */
	private void executeInsertStorage(int user, int itemId, double price, Double quantity, String deviceId, int orderItemsId, String orderItemsDeviceId, int operationType)
			throws Exception {
		StringBuilder sqlPreamble = new StringBuilder();
		int id = getMaxId(CreateTables.TABLES.STORAGE.name(), App.getDeviceId_2()) + 1;
		sqlPreamble.append("INSERT INTO storage (id, device_id, user_id, item_id, created_at, price, quantity, order_items_id, order_items_device_id, operation_type_id)")
				.append(" VALUES( ").append(toSqlValue(id));
		sqlPreamble.append(", ").append(toSqlValue(deviceId));
		sqlPreamble.append(", ").append(toSqlValue(user));
		sqlPreamble.append(", ").append(toSqlValue(itemId));
		sqlPreamble.append(", ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
		sqlPreamble.append(", ").append(toSqlValue(price));
		sqlPreamble.append(", ").append(toSqlValue(quantity));
		sqlPreamble.append(", ").append(toSqlValue(orderItemsId));
		sqlPreamble.append(", ").append(toSqlValue(orderItemsDeviceId));
		sqlPreamble.append(", ").append(toSqlValue(operationType));
		sqlPreamble.append(")");
		executeSql(sqlPreamble.toString());
		this.sqlStore.put(sqlPreamble.toString(), CreateTables.TABLES.STORAGE.name());
	}

	/**
	 * The first element is always null, ahead of the rows. Rows named "dummy", as inserted by
	 * setTableMaxId, are left out. When guestId is set, every guest sharing that guest's name is
	 * excluded too.
	 */
	public List<GuestEntity> getOrderToMoveGuestSpinnerMap(int guestId, String guestDeviceId, boolean isDelivery) {
		StringBuilder sb;
		List<GuestEntity> guests = new ArrayList<>();

		sb = new StringBuilder();
		sb.append("SELECT id,name, device_id FROM guests ");
		sb.append(" WHERE name !=  ").append(toSqlValue("dummy"));
		if (isDelivery) {
			sb.append(" AND regular ").append(" = 'D'");
		} else {
			sb.append(" AND regular ").append(" != 'D'");
		}
		if (Util.isSet(guestId)) {
			sb.append(" AND name NOT IN (SELECT name FROM guests WHERE 1=1 ");
			sb.append(" AND id ").append(" = ").append(toSqlValue(guestId));
			if (Util.isSet(guestDeviceId)) {
				sb.append(" AND device_id ").append(" = ").append(toSqlValue(guestDeviceId));
			}
			sb.append(")");
		}
		sb.append(" AND deleted_at ").append(" IS NULL");
		sb.append(" ORDER BY id");
		Cursor cursor = this.db.rawQuery(sb.toString(), null);
		cursor.moveToFirst();
		guests.add(null);
		while (!cursor.isAfterLast() == Boolean.valueOf(true).booleanValue()) {
			GuestEntity guestEntity = new GuestEntity();
			guestEntity.setId(cursor.getInt(0));
			guestEntity.setName(cursor.getString(1));
			guestEntity.setDeviceId(cursor.getString(2));
			guests.add(guestEntity);
			cursor.moveToNext();
		}
		cursor.close();
		return guests;
	}

	/**
	 * The first element is always null, ahead of the rows. When tableId is set, that desk is
	 * excluded.
	 */
	public List<DeskEntity> getOrderToMoveTableSpinnerMap(int tableId) {
		StringBuilder sb;
		sb = new StringBuilder();
		sb.append("SELECT id, name FROM desks ").append(" WHERE deleted_at IS NULL ");
		sb.append(" AND visible ").append(" = 'Y' ");
		if (Util.isSet(tableId)) {
			sb.append(" AND id ").append(" !=").append(toSqlValue(tableId));
		}
		sb.append(" ORDER BY id");
		List<DeskEntity> deskEntities = new ArrayList<>();
		Cursor cursor = this.db.rawQuery(sb.toString(), null);
		cursor.moveToFirst();
		deskEntities.add(null);
		while (!(cursor.isAfterLast() == Boolean.valueOf(true).booleanValue())) {
			DeskEntity deskEntity = new DeskEntity();
			deskEntity.setId(cursor.getInt(0));
			deskEntity.setName(cursor.getString(1));
			deskEntities.add(deskEntity);
			cursor.moveToNext();
		}
		cursor.close();
		return deskEntities;
	}

	public void moveOrder(String sourceColumnName, String targetColumnName, int sourceEntityId, int targetEntityId,
			String sourceEntityDeviceId, String tartgetEntityDeviceId, int userId, String deviceId) throws Exception {
		moveOrder(sourceColumnName, targetColumnName, sourceEntityId, targetEntityId, sourceEntityDeviceId,
				tartgetEntityDeviceId, userId, deviceId, null);
	}

	/**
	 * With itemToMove null the whole order moves. Otherwise each entry is an "<id>x<device id>"
	 * key of one order item. An empty list changes nothing but still commits. All statements run
	 * in one transaction, and handleSqlStore runs before endTransaction. If anything throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls the changes back.
	 */
	public void moveOrder(String sourceColumnName, String targetColumnName, int sourceEntityId, int targetEntityId,
			String sourceEntityDeviceId, String targetEntityDeviceId, int userId, String deviceId,
			List<String> itemToMove) throws Exception {
		String targetOrderDeviceId;
		int targetOrderId;
		StringBuilder sb = new StringBuilder();
		this.sqlStore = new LinkedHashMap<>();
		try {
			this.db.beginTransaction();
			List<String> sourceOrderIdDeviceId = getOrderIdDeviceId(sourceColumnName, sourceEntityId,
					sourceEntityDeviceId);
			int sourceOrderId = Util.toInt(sourceOrderIdDeviceId.get(0));
			String sourceOrderDeviceId = sourceOrderIdDeviceId.get(1);
			List<String> targetOrderIdDeviceId = getOrderIdDeviceId(targetColumnName, targetEntityId,
					targetEntityDeviceId);
			// Integer.MIN_VALUE stands for no open order at the target, and Util.isSet tests for
			// it.
			targetOrderId = Integer.MIN_VALUE;
			targetOrderDeviceId = "";
			if (targetOrderIdDeviceId != null && targetOrderIdDeviceId.size() > 0) {
				targetOrderId = Util.toInt(targetOrderIdDeviceId.get(0));
				targetOrderDeviceId = targetOrderIdDeviceId.get(1);
			}
			String nowDateTime = Util.dateTimeFromEpoch(System.currentTimeMillis());
			if (itemToMove != null) {
				if (itemToMove.size() > 0) {
					if (!Util.isSet(targetOrderId)) {
						// When the target has no order, a new one is created on this device to
						// receive the moved items.
						targetOrderId = createOrder(targetColumnName, targetEntityId, deviceId, targetEntityDeviceId);
						targetOrderDeviceId = deviceId;
					}
					for (String str : itemToMove) {
						fullOrderItemUpdateForOrderMove(sourceOrderId, targetOrderId, str, sourceOrderDeviceId, targetOrderDeviceId);
					}
				}
			} else {
				// When the target already has an order, all source items are merged into it and
				// the source order is marked finished.
				if (Util.isSet(targetOrderId)) {
					OrderOpenEntity openOrder = new OrderOpenEntity();
					openOrder.setOrderId(sourceOrderId);
					openOrder.setOrderDeviceId(sourceOrderDeviceId);
					// The items are read before the update so that each one can get a move history
					// entry afterwards.
					List<ItemRowEntity> items = getOrderItems(openOrder);
					sb.setLength(0);
					sb.append("UPDATE order_items SET order_id = ").append(targetOrderId);
					sb.append(", created_by").append("= ").append(toSqlValue(userId));
					sb.append(" , order_device_id").append(" = ").append(toSqlValue(targetOrderDeviceId));
					sb.append(", updated_at").append(" = ").append(toSqlValue(nowDateTime));
					sb.append(" WHERE order_id").append(" = ").append(sourceOrderId);
					sb.append(" AND order_device_id").append(" = ").append(toSqlValue(sourceOrderDeviceId));
					executeSql(sb);
					this.sqlStore.put(sb.toString(), CreateTables.TABLES.ORDER_ITEMS.name());
					for (ItemRowEntity itemRowEntity : items) {
						saveOrderItemsHistory(new OrderItemsHistory(itemRowEntity.getId(),
								itemRowEntity.getDeviceId(),
								OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.M.toString()));
					}
					sb.setLength(0);
					sb.append("UPDATE orders SET finished_at").append(" =  ").append(toSqlValue(nowDateTime));
					sb.append(" , updated_at").append(" = ").append(toSqlValue(nowDateTime));
					sb.append(" WHERE id").append(" = ").append(sourceOrderId);
					sb.append(" AND device_id").append(" = ").append(toSqlValue(sourceOrderDeviceId));
					executeSql(sb);
					this.sqlStore.put(sb.toString(), CreateTables.TABLES.ORDERS.name());
				} else {
                    JSONObject jsonObject;
                    sb.setLength(0);
					// When the target has no order, the source order itself is re-pointed. The old
					// location column is cleared if it differs, and guest_device_id is cleared
					// unless the target is a guest.
					sb.append("UPDATE orders SET ").append(targetColumnName);
					sb.append(" = ").append(targetEntityId);
					if (targetColumnName.equals("guest_id")) {
						sb.append(" , guest_device_id ").append("= ").append(toSqlValue(targetEntityDeviceId));
					}
					if (!targetColumnName.equals(sourceColumnName)) {
						sb.append(" , ").append(sourceColumnName).append(" = null ");
					}
					if (!targetColumnName.equals("guest_id")) {
						sb.append(" , guest_device_id ").append("= null");
					}

					sb.append(" , updated_at").append(" = ").append(toSqlValue(nowDateTime));
					sb.append(" WHERE id").append(" = ").append(sourceOrderId);
					sb.append(" AND device_id").append(" = ").append(toSqlValue(sourceOrderDeviceId));
					executeSql(sb);
					this.sqlStore.put(sb.toString(), CreateTables.TABLES.ORDERS.name());
					// The history payload records where the order was before the move.
					jsonObject = new JSONObject();
					jsonObject.put(sourceColumnName, sourceEntityId);
					if (sourceColumnName.equals("guest_id")) {
						jsonObject.put("guest_device_id", sourceEntityDeviceId);
					}
					JSONArray jsonArray = new JSONArray();
					jsonArray.put(jsonObject);
					jsonObject = new JSONObject();
					jsonObject.put("orders", jsonArray);
                    OrderOpenEntity openOrder = new OrderOpenEntity();
                    openOrder.setOrderId(sourceOrderId);
                    openOrder.setOrderDeviceId(sourceOrderDeviceId);
					List<ItemRowEntity> items = getOrderItems(openOrder);
					for (ItemRowEntity itemRowEntity : items) {
						saveOrderItemsHistory(new OrderItemsHistory(itemRowEntity.getId(),
								itemRowEntity.getDeviceId(),
                                OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.M.toString(),
                                jsonObject.toString()));
					}
					// The source order has become the target, so the bill update below leaves the
					// ids unchanged. It only sets the user and timestamp.
					targetOrderId = sourceOrderId;
					targetOrderDeviceId = sourceOrderDeviceId;
				}
				sb.setLength(0);
				// Only when the source order has a bill are the bill and the items moved, with
				// user_id and created_by set to userId.
				sb.append("SELECT 1 FROM bills WHERE order_id = ").append(toSqlValue(sourceOrderId));
				sb.append(" AND order_device_id = ").append(toSqlValue(sourceOrderDeviceId));
				if (simpleLoadInt(sb) == 1) {
					sb.setLength(0);
					sb.append("UPDATE bills SET order_id = ").append(targetOrderId);
					sb.append(", user_id ").append("= ").append(toSqlValue(userId));
					sb.append(" , order_device_id").append(" = ").append(toSqlValue(targetOrderDeviceId));
					sb.append(", updated_at").append(" = ").append(toSqlValue(nowDateTime));
					sb.append(" WHERE order_id").append(" = ").append(sourceOrderId);
					sb.append(" AND order_device_id").append(" = ").append(toSqlValue(sourceOrderDeviceId));
					executeSql(sb);
					this.sqlStore.put(sb.toString(), CreateTables.TABLES.BILLS.name());
					sb.setLength(0);
					sb.append("UPDATE order_items SET order_id = ").append(targetOrderId);
					sb.append(", created_by").append(" = ").append(toSqlValue(userId));
					sb.append(" , order_device_id").append(" = ").append(toSqlValue(targetOrderDeviceId));
					sb.append(", updated_at").append(" = ").append(toSqlValue(nowDateTime));
					sb.append(" WHERE order_id").append(" = ").append(sourceOrderId);
					sb.append(" AND order_device_id").append(" = ").append(toSqlValue(sourceOrderDeviceId));
					executeSql(sb);
					this.sqlStore.put(sb.toString(), CreateTables.TABLES.ORDER_ITEMS.name());
				}
			}
			// Marked successful before handleSqlStore, so the recorded statements are handled
			// inside the same transaction.
			this.db.setTransactionSuccessful();
			handleSqlStore();
		} catch (Exception e) {
			writeLog(Const.LOG_TYPES.EXCEPTION.toString(), "move order error", App.getUser_2().getId());
			throw new Exception(e);
		} finally {
			this.db.endTransaction();
			// Cleared even on failure, so executeInsertStorage and the item-move helper must not
			// run outside moveOrder.
			this.sqlStore = null;
		}
	}

	private void fullOrderItemUpdateForOrderMove(int sourceOrderId, int targetOrderId, String str,
			String sourceOrderDeviceId, String targetOrderDeviceId) throws Exception {
		JSONObject jsonObject;
		StringBuilder sb = new StringBuilder();
		// The key has the form "<order item id>x<order item device id>"
		String[] split = str.split("x");
		int orderItemId = Integer.parseInt(split[0]);
		String orderItemDeviceId = split[1];
		sb.setLength(0);
		sb.append("UPDATE order_items SET order_id = ").append(toSqlValue(targetOrderId));
		sb.append(", order_device_id = ").append(toSqlValue(targetOrderDeviceId));
		sb.append(", updated_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
		sb.append(" WHERE id = ").append(toSqlValue(orderItemId));
		sb.append(" AND device_id = " + toSqlValue(orderItemDeviceId));
		executeSql(sb);
		this.sqlStore.put(sb.toString(), CreateTables.TABLES.ORDER_ITEMS.name());
		jsonObject = new JSONObject();
		// The history payload records the order the item came from.
		jsonObject.put("id", sourceOrderId);
		jsonObject.put("device_id", sourceOrderDeviceId);
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(jsonObject);
		jsonObject = new JSONObject();
		jsonObject.put("orders", jsonArray);
		saveOrderItemsHistory(new OrderItemsHistory(orderItemId, orderItemDeviceId,
                OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.M.toString(), jsonObject.toString()));
		OrderOpenEntity openOrder = new OrderOpenEntity();
		openOrder.setOrderId(sourceOrderId);
		openOrder.setOrderDeviceId(sourceOrderDeviceId);
		// Runs once per moved item, each time on the source order.
		finishOrder(getOrderEntity(openOrder));
	}

	public String getClientName() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("").append(" SELECT name FROM client ");
		return simpleLoadString(sb.toString());
	}

	public void deleteGuest(int id, String deviceId) throws Exception {
		StringBuilder sb = new StringBuilder();
		String nowDateTime = Util.dateTimeFromEpoch(System.currentTimeMillis());
		sb.append("UPDATE guests SET deleted_at").append(" = ").append(toSqlValue(nowDateTime));
		sb.append(" WHERE id").append(" = ").append(toSqlValue(id));
		sb.append(" AND device_id").append(" = ").append(toSqlValue(deviceId));
		executeSql(sb);
		// This statement is persisted through insertSqlStore rather than collected in the
		// in-memory sqlStore.
		insertSqlStore(new SqlStore(sb.toString(), CreateTables.TABLES.GUESTS.name()));
		sb.setLength(0);
		sb.append(" SELECT MAX(id) FROM guests WHERE device_id = ").append(toSqlValue(deviceId)).append(" ");
        int maxId = simpleLoadInt(sb);
		// The row is only removed physically when it is not the highest id of the device
		if (maxId > id) {
			// Keeping the highest row leaves MAX(id) for that device unchanged.
			sb.setLength(0);
			sb.append("DELETE FROM guests WHERE id = ").append(toSqlValue(id));
			sb.append(" AND device_id ").append("= ").append(toSqlValue(deviceId));
			sb.append(" AND ").append(" deleted_at ").append(" IS NOT NULL ");
			executeSql(sb);
		}
	}

	public int getMinCategoryId() throws Exception {
		StringBuilder sb = new StringBuilder();
		// Returns the first visible category by sort and then name, not the lowest id.
		sb.append("SELECT id FROM categories WHERE visible").append(" ='Y'").append(" AND deleted_at IS NULL").append(" ORDER BY sort, name LIMIT 0 , 1");
		return simpleLoadInt(sb);
	}

	/**
	 * Inserts a bare row with the given id for that device. Unknown table names insert nothing.
	 */
	public void setTableMaxId(String tableName, int id, String deviceId) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(tableName).append(" (");
		String selectBuf = "";
		String valueBuf = toSqlValue(id) + ", " + toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())) + " ";
		if (tableName.equals("orders")) {
			selectBuf = selectBuf + " id, created_at, device_id ";
			valueBuf += ("," + toSqlValue(deviceId));
		} else if (tableName.equals("order_items")) {
			selectBuf = selectBuf + " id, created_at, device_id ";
			valueBuf += ("," + toSqlValue(deviceId));
		} else if (tableName.equals("bills")) {
			selectBuf = selectBuf + " id, created_at, device_id ";
			valueBuf += ("," + toSqlValue(deviceId));
		} else if (tableName.equals("guests")) {
			selectBuf = selectBuf + " id, name, device_id ";
			// Guests carry no created_at here. The name "dummy" is what the guest lists filter
			// out.
			valueBuf = toSqlValue(id) + "," + toSqlValue("dummy");
			valueBuf += ("," + toSqlValue(deviceId));
		} else if (tableName.equals("paying")) {
			selectBuf = selectBuf + " id, created_at, device_id ";
			valueBuf += ("," + toSqlValue(deviceId));
		} else if (tableName.equals("stand")) {
			selectBuf = selectBuf + " id, created_at, device_id ";
			valueBuf += ("," + toSqlValue(deviceId));
		} else if (tableName.equals("stand_items")) {
			selectBuf = selectBuf + " id, device_id ";
			valueBuf = toSqlValue(id) + "," + toSqlValue(deviceId);
		} else if (tableName.equals("storage")) {
			selectBuf = selectBuf + " id, created_at, device_id, order_items_id, order_items_device_id ";
			valueBuf += ("," + toSqlValue(deviceId));
			// The -1 fills order_items_id, so the bare storage row refers to no order item.
			valueBuf += ", -1";
			valueBuf += ("," + toSqlValue(deviceId));
		}
		if (Util.isSet(selectBuf)) {
			sb.append(selectBuf);
			sb.append(") VALUES (");
			sb.append(valueBuf);
			sb.append(")");
			executeSql(sb);
		}
	}
}
