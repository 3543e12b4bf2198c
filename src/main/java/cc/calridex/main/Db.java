/*
 * Static JDBC helpers over a pooled DataSource that read controllers, pending queue commands and
 * push-status rows, update sensor descriptions and queue states, and append readings to
 * sensors_history. Each method borrows its own connection from PooledDataSource.instance(), runs
 * one prepared statement, and closes the statement and connection in finally, so every call works
 * on a separate connection. SQLExceptions are logged and swallowed, so callers get the method's
 * starting value (0, false, null or an empty list) rather than an error. History writes start at
 * insertValuesForSensorWithController. It reads the sensor's id and enabled-value flags and the
 * newest stored timestamp. It can back-fill placeholder rows across a long gap, then inserts the
 * real reading.
 */
package cc.calridex.main;

import cc.calridex.model.CommandStruct;
import cc.calridex.model.PushUpdateStruct;
import cc.calridex.model.SensorStatus;
import cc.calridex.model.TController;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; every member is static and each call is independent apart from what it
 * leaves in the database.
 */
public class Db {

	private final static Logger LOGGER = LoggerFactory.getLogger(Db.class);

	// Sample query template
	public static void doQueryTemplate(String query) {
		// Runs the given SQL with its first placeholder bound to the string "1" and discards the
		// result; a query without a ? makes setString throw, which ends in the log like any other
		// SQLException.
		Connection conn = null;
		PreparedStatement stmt = null;
		DataSource dataSource = PooledDataSource.instance();

		try {
			conn = dataSource.getConnection();
			stmt = conn.prepareStatement(query);
			stmt.setString(1, "1");
			stmt.executeQuery();

		} catch (SQLException e) {
			// Only the vendor error code and message are logged, not the query or stack trace; the
			// same pattern repeats in every method below.
			LOGGER.error("Error ocurred while executing query: (" + e.getErrorCode() + ")[" + e.getMessage() + "]");
		}  finally {
			// The statement and the connection are closed in separate try blocks, so a failure
			// while closing the statement still returns the connection to the pool; close errors
			// are ignored.
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}

			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}				
		}
	}

	
	/**
	 * Returns the sum of users.credit, or 0 if the query fails; SUM over an empty table yields SQL
	 * NULL, which getInt reads as 0.
	 */
	public static int doQueryLicenses() {
		int result = 0;
		Connection conn = null;
		PreparedStatement stmt = null;
		DataSource dataSource = PooledDataSource.instance();

		String SQL_QUERY = "select sum(credit) from users";
		try {
			conn = dataSource.getConnection();
			stmt = conn.prepareStatement(SQL_QUERY);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (SQLException e) {
			LOGGER.error("Error ocurred while executing query: (" + e.getErrorCode() + ")[" + e.getMessage() + "]");
		}  finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}

			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}				
		}
		
		return result;
	}
	
	
	/**
	 * Sets description, and when copyNames is true also title, to the same text on the sensor
	 * matching both sensorKey and the controller's id; returns true only if at least one row
	 * changed.
	 */
	public static boolean updateDescriptionForSensorWithController(String sensorKey, TController controller, String description, boolean copyNames) {
		boolean result = false;
		Connection conn = null;
		PreparedStatement stmt = null;
		DataSource dataSource = PooledDataSource.instance();
		// The optional fragment shifts later placeholders, so the indexes below differ by branch:
		// without it key and id are 2 and 3, with it title is 2 and key and id move to 3 and 4.
		String copyNamesQ = "";
		if (copyNames) {
			copyNamesQ = ", title = ? ";
		}
		try {
	        String query = "update sensors set description = ? " + copyNamesQ + " where sensor_key = ? and controller_id = ?";
	        conn = dataSource.getConnection();
	        stmt = conn.prepareStatement(query);
	        
	        stmt.setString(1, description);

	        if (!copyNames) {
	        	stmt.setString(2, sensorKey);
	        	stmt.setLong(3, controller.getId());
	        } else {
	        	stmt.setString(2, description);
	        	stmt.setString(3, sensorKey);
	        	stmt.setLong(4, controller.getId());
	        }
	        result = stmt.executeUpdate() > 0;
			
		} catch (SQLException e) {
			LOGGER.error("Error ocurred while executing query: (" + e.getErrorCode() + ")[" + e.getMessage() + "]");
		}  finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}

			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	
	/**
	 * Deletes the push_status row whose id is the update's push id; returns true when a row was
	 * removed.
	 */
	public static boolean deletePushUpdate(PushUpdateStruct update) {
		boolean result = false;
		Connection conn = null;
		PreparedStatement stmt = null;
		DataSource dataSource = PooledDataSource.instance();
		try {
	        String query = "delete from push_status where id = ?";
	        conn = dataSource.getConnection();
	        stmt = conn.prepareStatement(query);
	        
	        stmt.setLong(1, update.getPushId());
	        
	        result = stmt.executeUpdate() > 0;
			
		} catch (SQLException e) {
			LOGGER.error("Error ocurred while executing query: (" + e.getErrorCode() + ")[" + e.getMessage() + "]");
		}  finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}

			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	
	
	/**
	 * Lists unprocessed push_status rows oldest first, each paired with the id of the non-deleted
	 * controller whose client id and client key both match.
	 */
	public static ArrayList<PushUpdateStruct> getUpdates() {
		ArrayList<PushUpdateStruct> resultList = new ArrayList<PushUpdateStruct>();
		Connection conn = null;
		PreparedStatement stmt = null;
		DataSource dataSource = PooledDataSource.instance();
		
		// The WHERE test on c.controller_client_key drops push rows with no matching controller,
		// so the LEFT JOIN acts as an inner join; GROUP BY s.id keeps one row per push entry even
		// if several controller rows match.
		String SQL_QUERY = "SELECT s.id, c.controller_id, s.content, s.controller_client_id, s.controller_client_key, s.created FROM push_status as s LEFT JOIN controllers as c on c.controller_client_id = s.controller_client_id WHERE c.controller_client_key = s.controller_client_key and c.deleted = '0' and s.processed = 0 GROUP BY s.id order by s.created ASC";
		
		try {
			conn = dataSource.getConnection();
			stmt = conn.prepareStatement(SQL_QUERY);
			
			ResultSet rs = stmt.executeQuery();
			
			while(rs.next()) {
				PushUpdateStruct result = new PushUpdateStruct();
				long pushId = rs.getLong(1);
				long controllerId = rs.getLong(2);
				String content = rs.getString(3);
				String clientId = rs.getString(4);
				String clientKey = rs.getString(5);
				long created = rs.getLong(6);
				result.setPushId(pushId);
				result.setControllerId(controllerId);
				result.setContent(content);
				result.setClientId(clientId);
				result.setClientKey(clientKey);
				result.setCreated(created);
				resultList.add(result);
			}
			
		} catch (SQLException e) {
			LOGGER.error("Error ocurred while executing query: (" + e.getErrorCode() + ")[" + e.getMessage() + "]");
		}  finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}

			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}				
		}
		return resultList;
	}
	
	
	/**
	 * Builds one TController per non-deleted controller of the given controller_type; the model
	 * title from the LEFT JOIN becomes the device name and is null when no model row matches.
	 */
	public static ArrayList<TController> getControllersForType(String cType) {
		ArrayList<TController> resultList = new ArrayList<TController>();
		Connection conn = null;
		PreparedStatement stmt = null;
		DataSource dataSource = PooledDataSource.instance();
		String SQL_QUERY = "SELECT c.controller_client_id, c.hostname, c.ip_address, c.port, c.username, c.password, c.authentication, c.refresh_rate, m.title, c.controller_id, c.user_id, c.controller_client_key FROM controllers as c LEFT JOIN controllers_model as m on m.controller_model_id = c.controller_model_id WHERE c.controller_type = ? and c.deleted = '0'";
		try {
			conn = dataSource.getConnection();
			stmt = conn.prepareStatement(SQL_QUERY);
			
			stmt.setString(1, cType);
			
			ResultSet rs = stmt.executeQuery();
			
			while(rs.next()) {
				TController result = new TController();
				String deviceId = rs.getString(1);
				String hostname = rs.getString(2);
				String ipAddress = rs.getString(3);
				String port = rs.getString(4);
				String username = rs.getString(5);
				String password = rs.getString(6);
				String authentication = rs.getString(7);
				String refreshRate = rs.getString(8);
				String model = rs.getString(9);
				long id = rs.getLong(10);
				long userId = rs.getLong(11);
				String clientKey = rs.getString(12);
				
				result.setId(id);
				result.setUserId(userId);
				result.setDeviceIp(ipAddress);
				result.setDevicePort(port);
				result.setDeviceHost(hostname);
				result.setDeviceId(deviceId);
				result.setDeviceKey(clientKey);
				result.setDeviceName(model);
				
				// Credentials are copied only when authentication is exactly the string "1"; a
				// NULL authentication column makes equals throw NullPointerException, which
				// propagates because only SQLException is caught.
				if (authentication.equals("1")) {
					result.setUsername(username);
					result.setPassword(password);
				}
				
				result.setRefreshRate(refreshRate);
				
				resultList.add(result);
			}
			
		} catch (SQLException e) {
			LOGGER.error("Error ocurred while executing query: (" + e.getErrorCode() + ")[" + e.getMessage() + "]");
		}  finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}

			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}				
		}
		return resultList;
	}
	
	
	/**
	 * Returns the non-deleted controller at the given ip and port, or null when none matches or
	 * the query fails.
	 */
	public static TController getControllerForIpAndPort(String ip, String port) {
		TController result = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		DataSource dataSource = PooledDataSource.instance();
		String SQL_QUERY = "SELECT c.controller_client_id, c.hostname, c.ip_address, c.port, c.username, c.password, c.authentication, c.refresh_rate, m.title, c.controller_id, c.user_id, c.copy_sensor, c.controller_client_key FROM controllers as c LEFT JOIN controllers_model as m on m.controller_model_id = c.controller_model_id WHERE c.ip_address = ? and c.port = ? and c.deleted = '0'";
		try {
			conn = dataSource.getConnection();
			stmt = conn.prepareStatement(SQL_QUERY);
			
			stmt.setString(1, ip);
			stmt.setString(2, port);
			
			ResultSet rs = stmt.executeQuery();
			
			// Each row replaces result, so if several rows match the last one the driver returns
			// is the one handed back.
			while(rs.next()) {
				result = new TController();
				String deviceId = rs.getString(1);
				String hostname = rs.getString(2);
				String ipAddress = rs.getString(3);
				String _port = rs.getString(4);
				String username = rs.getString(5);
				String password = rs.getString(6);
				String authentication = rs.getString(7);
				String refreshRate = rs.getString(8);
				String model = rs.getString(9);
				long id = rs.getLong(10);
				long userId = rs.getLong(11);
				int copySensor = rs.getInt(12);
				String clientKey = rs.getString(13);
				
				result.setId(id);
				result.setUserId(userId);
				result.setDeviceIp(ipAddress);
				result.setDevicePort(_port);
				result.setDeviceHost(hostname);
				result.setDeviceId(deviceId);
				result.setDeviceKey(clientKey);
				result.setDeviceName(model);
				// copy_sensor is stored as text, e.g. 1 becomes "1"; a NULL column reads as 0 and
				// becomes "0".
				result.setCopyNames(Integer.toString(copySensor));
				
				if (authentication.equals("1")) {
					result.setUsername(username);
					result.setPassword(password);
				}
				
				result.setRefreshRate(refreshRate);
			}
			
		} catch (SQLException e) {
			LOGGER.error("Error ocurred while executing query: (" + e.getErrorCode() + ")[" + e.getMessage() + "]");
		}  finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}

			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}				
		}
		return result;
	}
	
	
	/**
	 * Same mapping as getControllerForIpAndPort but selected by client id and client key; null
	 * when nothing matches, last row wins when several do.
	 */
	public static TController getControllerForClientIdAndKey(String clientId, String clientKey) {
		TController result = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		DataSource dataSource = PooledDataSource.instance();
		String SQL_QUERY = "SELECT c.controller_client_id, c.hostname, c.ip_address, c.port, c.username, c.password, c.authentication, c.refresh_rate, m.title, c.controller_id, c.user_id, c.copy_sensor, c.controller_client_key FROM controllers as c LEFT JOIN controllers_model as m on m.controller_model_id = c.controller_model_id WHERE c.controller_client_id = ? and c.controller_client_key = ? and c.deleted = '0'";
		try {
			conn = dataSource.getConnection();
			stmt = conn.prepareStatement(SQL_QUERY);
			
			stmt.setString(1, clientId);
			stmt.setString(2, clientKey);
			
			ResultSet rs = stmt.executeQuery();
			
			while(rs.next()) {
				result = new TController();
				String deviceId = rs.getString(1);
				String hostname = rs.getString(2);
				String ipAddress = rs.getString(3);
				String _port = rs.getString(4);
				String username = rs.getString(5);
				String password = rs.getString(6);
				String authentication = rs.getString(7);
				String refreshRate = rs.getString(8);
				String model = rs.getString(9);
				long id = rs.getLong(10);
				long userId = rs.getLong(11);
				int copySensor = rs.getInt(12);
				String _clientKey = rs.getString(13);
				
				result.setId(id);
				result.setUserId(userId);
				result.setDeviceIp(ipAddress);
				result.setDevicePort(_port);
				result.setDeviceHost(hostname);
				result.setDeviceId(deviceId);
				result.setDeviceKey(_clientKey);
				result.setDeviceName(model);
				result.setCopyNames(Integer.toString(copySensor));
				
				if (authentication.equals("1")) {
					result.setUsername(username);
					result.setPassword(password);
				}
				
				result.setRefreshRate(refreshRate);
			}
			
		} catch (SQLException e) {
			LOGGER.error("Error ocurred while executing query: (" + e.getErrorCode() + ")[" + e.getMessage() + "]");
		}  finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}

			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}				
		}
		return result;
	}

	
	/**
	 * Writes the given status and the current time to the queue row of command.getQueueId();
	 * returns true if a row changed.
	 */
	public static boolean updateCommandWithState(CommandStruct command, String state) {
		boolean result = false;
		Connection conn = null;
		PreparedStatement stmt = null;
		DataSource dataSource = PooledDataSource.instance();
		String SQL_QUERY = "UPDATE queue SET status = ?, execution_date = ? WHERE queue_id = ? ";
		try {
			conn = dataSource.getConnection();
			stmt = conn.prepareStatement(SQL_QUERY);
			
			// Milliseconds are divided down to whole seconds and stored as text, e.g. 12345678 ms
			// gives "12345".
			String timestamp = Long.toString((new Date().getTime() / 1000));
			
			stmt.setString(1, state);
			stmt.setString(2, timestamp);
			stmt.setLong(3, command.getQueueId());
			
			result = stmt.executeUpdate() > 0;
			
		} catch (SQLException e) {
			LOGGER.error("Error ocurred while executing query: (" + e.getErrorCode() + ")[" + e.getMessage() + "]");
		}  finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}

			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}				
		}
		return result;
	}
	
	
	/**
	 * Returns the oldest queue entry with status 1 whose queue row, sensor and controller are all
	 * non-deleted and whose controller_type is '1', or null when there is none; LIMIT 1 means each
	 * call yields at most one command.
	 */
	public static CommandStruct getNextPendingCommand() {
		CommandStruct result = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		DataSource dataSource = PooledDataSource.instance();
		// Because the WHERE clause tests columns of s and c, both LEFT JOINs behave as inner joins
		// and a queue row without a live sensor and controller is never returned.
		String SQL_QUERY = "SELECT c.ip_address, c.port, c.username, c.password, c.authentication, c.controller_id, q.sensor_id, q.params, q.queue_id, q.commands FROM queue as q LEFT JOIN sensors as s on s.sensor_id = q.sensor_id LEFT JOIN controllers as c on c.controller_id = s.controller_id WHERE c.deleted = '0' AND s.deleted = '0' AND q.deleted = '0' AND q.status = 1 AND c.controller_type = '1' ORDER BY q.created ASC LIMIT 1";
		try {
			conn = dataSource.getConnection();
			stmt = conn.prepareStatement(SQL_QUERY);
			
			ResultSet rs = stmt.executeQuery();
			
			if (rs.next()) {
				result = new CommandStruct();
				String ipAddress = rs.getString(1);
				String _port = rs.getString(2);
				String username = rs.getString(3);
				String password = rs.getString(4);
				rs.getString(5);
				long id = rs.getLong(6);
				long sensorId = rs.getLong(7);
				String params = rs.getString(8);
				long queueId = rs.getLong(9);
				String command = rs.getString(10);
				
				result.setQueueId(queueId);
				result.setControllerId(id);
				result.setSensorId(sensorId);
				result.setTargetIp(ipAddress);
				result.setTargetPort(_port);
				
				// params is split at its first '=': "mode=on=1" gives key "mode" and value "on=1",
				// while "reset" gives key "reset" and an empty value; a NULL params column throws
				// NullPointerException here.
				if (params.contains("=")) {
					result.setKey(params.substring(0, params.indexOf("=")));
					result.setValue(params.substring(params.indexOf("=") + 1, params.length()));
				} else {
					result.setKey(params);
					result.setValue("");
				}	
				
				result.setUsername(username);
				result.setPassword(password);
				result.setCommand(command);
			}
			
		} catch (SQLException e) {
			LOGGER.error("Error ocurred while executing query: (" + e.getErrorCode() + ")[" + e.getMessage() + "]");
		}  finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}

			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}				
		}
		return result;
	}
	
	
	/**
	 * Looks up the non-deleted sensor with this key on the controller and returns a new
	 * SensorStatus even when nothing matches, never null. Each flag is true only for the exact
	 * string "1", and if several rows match the last one overwrites the earlier ones.
	 */
	private static SensorStatus getSensorIdForKeyAndController(String sensorKey, TController controller) {
		SensorStatus result = new SensorStatus();
		Connection conn = null;
		PreparedStatement stmt = null;
		DataSource dataSource = PooledDataSource.instance();
		
		String SQL_QUERY = "SELECT sensor_id, value1_status, value2_status FROM sensors WHERE controller_id = ? AND sensor_key = ? AND deleted = '0'";
		
		try {
			conn = dataSource.getConnection();
			stmt = conn.prepareStatement(SQL_QUERY);
			
			stmt.setLong(1, controller.getId());
			stmt.setString(2, sensorKey);
			
			ResultSet rs = stmt.executeQuery();
			
			while (rs.next()) {
				long id =  rs.getLong("sensor_id");
				result.setSensorId(id);
				
				String v1Status = rs.getString("value1_status");
				String v2Status = rs.getString("value2_status");
				
				result.setValue1Status(v1Status.equals("1"));
				result.setValue2Status(v2Status.equals("1"));
			}
			
		} catch (SQLException e) {
			LOGGER.error("Error ocurred while executing query: (" + e.getErrorCode() + ")[" + e.getMessage() + "]");
		}  finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}

			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}				
		}
		return result;
	}
	
	
	
	/**
	 * Inserts one sensors_history row for the sensor found by key and controller, without the gap
	 * back-fill done by insertValuesForSensorWithController. The sensor lookup uses its own
	 * connection, released before this method takes one.
	 */
	public static boolean insertValuesForSensorWithControllerNoCheck(String sensorKey, TController controller, String value1, String value2, String valueBin1, String valueBin2, String alarm1, String alarm2, long created) {
		boolean result = false;

		// userId comes from the controller, not the sensor row, so the history row carries the
		// controller owner's id.
		SensorStatus sensorStatus = getSensorIdForKeyAndController(sensorKey, controller);
		long userId = controller.getUserId();
		
		String insertQuery = "INSERT INTO sensors_history (user_id, sensor_id, value1_sensor, value2_sensor, value1_sensor_bin, value2_sensor_bin, value1_alarm, value2_alarm, created)  values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

		Connection conn = null;
		PreparedStatement stmt = null;
		
		// When both value flags are off no row is written and no connection is taken.
		if (!sensorStatus.isValue1Status() && !sensorStatus.isValue2Status()) {
			// neither of the values are active
			
		} else {
			DataSource dataSource = PooledDataSource.instance();
			
			try {
				conn = dataSource.getConnection();
				stmt = conn.prepareStatement(insertQuery);
				
				stmt.setLong(1, userId);
				stmt.setLong(2, sensorStatus.getSensorId());
				// An enabled value is stored as given, but its binary form is forced to "0" when
				// the value is blank or contains "---". For example value1 "  " is stored as "  "
				// with bin "0". A null value is written as SQL NULL along with the caller's bin.
				if (sensorStatus.isValue1Status()) {
					if (value1 != null) {
						if (value1.trim().length() == 0) {
							valueBin1 = "0";
						}
						if (value1.contains("---")) {
							valueBin1 = "0";
						}
					}
					
					stmt.setString(3, value1);
					stmt.setString(5, valueBin1);
				} else {
					// A disabled value is replaced by the "---" marker with bin "0", whatever the
					// caller passed.
					stmt.setString(3, "---");
					stmt.setString(5, "0");
				}
				if (sensorStatus.isValue2Status()) {
					if (value2 != null) {
						if (value2.trim().length() == 0) {
							valueBin2 = "0";
						}
						if (value2.contains("---")) {
							valueBin2 = "0";
						}
					}
					stmt.setString(4, value2);
					stmt.setString(6, valueBin2);
				} else {
					stmt.setString(4, "---");
					stmt.setString(6, "0");
				}

				// Empty alarm strings become 0 before parsing; other non-numeric text throws
				// NumberFormatException and a null alarm throws NullPointerException, neither of
				// which is caught here.
				if (alarm1.length() == 0) {
					alarm1 = "0";
				}
				if (alarm2.length() == 0) {
					alarm2 = "0";
				}
				stmt.setInt(7, Integer.parseInt(alarm1));
				stmt.setInt(8, Integer.parseInt(alarm2));
				// created is written exactly as passed; callers pass it in the same seconds scale
				// that insertNullsForLargePeriods compares with the clock.
				stmt.setLong(9, created);
				
				stmt.executeUpdate();
				
			} catch (SQLException e) {
				LOGGER.error("Error ocurred while executing query: (" + e.getErrorCode() + ")[" + e.getMessage() + "]");
			}  finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (Exception e) {
				}

				try {
					if (conn != null) {
						conn.close();
					}
				} catch (Exception e) {
				}				
			}
			
		}
		
		return result;
	}

	
	
	/**
	 * Entry point for storing a reading: finds the sensor, works out the interval, optionally
	 * back-fills placeholder rows from the last stored timestamp, then inserts the reading through
	 * the no-check path.
	 */
	public static boolean insertValuesForSensorWithController(String sensorKey, TController controller, String value1, String value2, String valueBin1, String valueBin2, String alarm1, String alarm2, long created, boolean insertNulls) {
		boolean result = false;

		SensorStatus sensorStatus = getSensorIdForKeyAndController(sensorKey, controller);

		// The controller's refresh rate is parsed from text; for a MODEL_TCG120 device it is
		// multiplied by 60, e.g. "5" becomes 300, and that product is the step used for back-fill.
		int refreshRate = Integer.parseInt(controller.getRefreshRate());
		if (controller.getDeviceName().equalsIgnoreCase(TController.MODEL_TCG120)) {
			refreshRate = refreshRate * 60;
		}

		// The last timestamp is read before any insert; reading it afterwards would return this
		// call's own rows.
		long timestampLastUpdate = getLastValueTimestampForSensor(sensorStatus.getSensorId());
		if (insertNulls) {
			// Only the spacing arguments matter to the back-fill; the value arguments are
			// forwarded, but the rows it writes hold nulls.
			insertNullsForLargePeriods(refreshRate, timestampLastUpdate, sensorKey, controller, value1, value2, valueBin1, valueBin2, alarm1, alarm2);
		}
		// The real reading goes in last, with the caller's created time, after any placeholders.
		insertValuesForSensorWithControllerNoCheck(sensorKey, controller, value1, value2, valueBin1, valueBin2, alarm1, alarm2, created);

		return result;
	}
	
	
	/**
	 * Returns created of the newest history row for the sensor, or 0 when there is none or the
	 * query fails; a 0 makes insertNullsForLargePeriods skip back-fill.
	 */
	public static long getLastValueTimestampForSensor(long sensorId) {
		long result = 0;
		Connection conn = null;
		PreparedStatement stmt = null;
		DataSource dataSource = PooledDataSource.instance();

		// ORDER BY created DESC with LIMIT 1 leaves at most the newest row, whose second column is
		// read below.
		String SQL_QUERY = "select sensor_history_id, created from sensors_history where sensor_id = ? ORDER BY created DESC LIMIT 1";
		try {
			conn = dataSource.getConnection();
			stmt = conn.prepareStatement(SQL_QUERY);
			stmt.setLong(1, sensorId);
			ResultSet rs = stmt.executeQuery();
			if (rs.first()) {
				result = rs.getLong(2);
			}
			
		} catch (SQLException e) {
			LOGGER.error("Error ocurred while executing query: (" + e.getErrorCode() + ")[" + e.getMessage() + "]");
		}  finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				// Unlike the other methods, close errors here are printed to stderr instead of
				// being silently dropped.
				e.printStackTrace();
			}

			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}				
		}
		
		return result;
	}
	
	
	/**
	 * Fills the gap since lastUpdate with placeholder rows spaced refreshRate apart, measured
	 * against the current time in seconds. Example: refreshRate 300, lastUpdate 1000, now 2600
	 * gives diff 1540 and 1540/300 = 5, minus one is 4. That yields rows at 1300, 1600, 1900 and
	 * 2200, none reaching the real reading.
	 */
	public static boolean insertNullsForLargePeriods(int refreshRate, long lastUpdate, String sensorKey, TController controller, String value1, String value2, String valueBin1, String valueBin2, String alarm1, String alarm2) {
		boolean result = false;
		// lastUpdate 0 means no earlier history, so nothing is back-filled.
		if (lastUpdate > 0) {
			
			int numberOfNulls = 0;
			long now = (new Date().getTime() / 1000);
			// 60 is taken off the gap before dividing, so a gap only slightly longer than one
			// interval produces no placeholders.
			long diff = (now - lastUpdate) - 60;
			// refreshRate must be positive: with 0 any positive diff divides by zero and throws
			// ArithmeticException.
			if (diff > refreshRate) {
				numberOfNulls = (int) diff / refreshRate;
			}

			// One is dropped from the count, so a gap of exactly two intervals yields a single
			// placeholder.
			if (numberOfNulls > 0) {
				numberOfNulls--;
			}
			
			if (numberOfNulls > 0) {
				for (int i = 0; i < numberOfNulls; i++) {
					long created = lastUpdate + ((i + 1) * refreshRate);
					// Each placeholder passes null values and bins with alarms "0"; going through
					// the by-key path, every row repeats the sensor lookup.
					insertValuesForSensorWithControllerNoCheck(sensorKey, controller, null, null, null, null, "0", "0", created);
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Same gap arithmetic as insertNullsForLargePeriods, but takes an already loaded SensorStatus
	 * and writes through insertValuesForSensorForControllerNoCheck, so no lookup by key is done
	 * per row.
	 */
	public static boolean insertNullsForSensorWithStatus(int refreshRate, long lastUpdate, SensorStatus sensorStatus, TController controller, String value1, String value2, String valueBin1, String valueBin2, String alarm1, String alarm2) {
		boolean result = false;
		if (lastUpdate > 0) {
			
			int numberOfNulls = 0;
			long now = (new Date().getTime() / 1000);
			long diff = (now - lastUpdate) - 60;
			if (diff > refreshRate) {
				numberOfNulls = (int) diff / refreshRate;
			}

			if (numberOfNulls > 0) {
				numberOfNulls--;
			}
			
			if (numberOfNulls > 0) {
				for (int i = 0; i < numberOfNulls; i++) {
					long created = lastUpdate + ((i + 1) * refreshRate);
					insertValuesForSensorForControllerNoCheck(sensorStatus, controller, null, null, null, null, "0", "0", created);
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Returns one SensorStatus per non-deleted sensor of the controller, in the order the database
	 * returns them; the array is empty when there are none or the query fails. These statuses feed
	 * insertValuesForSensorForControllerNoCheck and insertNullsForSensorWithStatus directly.
	 */
	public static SensorStatus[] getSensorStatusesForController(TController controller) {
		ArrayList<SensorStatus> resultList = new ArrayList<SensorStatus>();
		Connection conn = null;
		PreparedStatement stmt = null;
		DataSource dataSource = PooledDataSource.instance();
		String SQL_QUERY = "SELECT sensor_id, value1_status, value2_status FROM sensors WHERE controller_id = ? AND deleted = '0'";
		try {
			conn = dataSource.getConnection();
			stmt = conn.prepareStatement(SQL_QUERY);

			stmt.setLong(1, controller.getId());

			ResultSet rs = stmt.executeQuery();
			
			while (rs.next()) {
				SensorStatus status = new SensorStatus();
				
				long id =  rs.getLong("sensor_id");
				status.setSensorId(id);
				
				String v1Status = rs.getString("value1_status");
				String v2Status = rs.getString("value2_status");
				
				// A flag counts as enabled only for the exact string "1"; a NULL status column
				// throws NullPointerException, which is not caught.
				status.setValue1Status(v1Status.equals("1"));
				status.setValue2Status(v2Status.equals("1"));
				
				resultList.add(status);
			}

		} catch (SQLException e) {
			LOGGER.error("Error ocurred while executing query: (" + e.getErrorCode() + ")[" + e.getMessage() + "]");
		}  finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}

			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}				
		}

		return resultList.toArray(new SensorStatus[]{});
	}
	
	
	/**
	 * Builds the same sensors_history row as insertValuesForSensorWithControllerNoCheck, but the
	 * sensor id and flags come from the caller's SensorStatus instead of a lookup by key.
	 */
	public static boolean insertValuesForSensorForControllerNoCheck(SensorStatus sensorStatus, TController controller, String value1, String value2, String valueBin1, String valueBin2, String alarm1, String alarm2, long created) {
		boolean result = false;

		long userId = controller.getUserId();

		String insertQuery = "INSERT INTO sensors_history (user_id, sensor_id, value1_sensor, value2_sensor, value1_sensor_bin, value2_sensor_bin, value1_alarm, value2_alarm, created)  values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

		Connection conn = null;
		PreparedStatement stmt = null;

		// When both value flags are off nothing is inserted.
		if (!sensorStatus.isValue1Status() && !sensorStatus.isValue2Status()) {
			// neither of the values are active
		} else {

			DataSource dataSource = PooledDataSource.instance();

			try {
				conn = dataSource.getConnection();
				stmt = conn.prepareStatement(insertQuery);

				stmt.setLong(1, userId);
				stmt.setLong(2, sensorStatus.getSensorId());
				// Enabled values keep their text with the bin forced to "0" when blank or
				// containing "---"; disabled values become "---" with bin "0".
				if (sensorStatus.isValue1Status()) {
					if (value1 != null) {
						if (value1.trim().length() == 0) {
							valueBin1 = "0";
						}
						if (value1.contains("---")) {
							valueBin1 = "0";
						}
					}

					stmt.setString(3, value1);
					stmt.setString(5, valueBin1);
				} else {
					stmt.setString(3, "---");
					stmt.setString(5, "0");
				}
				if (sensorStatus.isValue2Status()) {
					if (value2 != null) {
						if (value2.trim().length() == 0) {
							valueBin2 = "0";
						}
						if (value2.contains("---")) {
							valueBin2 = "0";
						}
					}
					stmt.setString(4, value2);
					stmt.setString(6, valueBin2);
				} else {
					stmt.setString(4, "---");
					stmt.setString(6, "0");
				}

				// Empty alarms become 0; anything else must parse as an int or the uncaught
				// NumberFormatException escapes.
				if (alarm1.length() == 0) {
					alarm1 = "0";
				}
				if (alarm2.length() == 0) {
					alarm2 = "0";
				}
				stmt.setInt(7, Integer.parseInt(alarm1));
				stmt.setInt(8, Integer.parseInt(alarm2));
				stmt.setLong(9, created);

				stmt.executeUpdate();

			} catch (SQLException e) {
				LOGGER.error("Error ocurred while executing query: (" + e.getErrorCode() + ")[" + e.getMessage() + "]");
			}  finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (Exception e) {
				}

				try {
					if (conn != null) {
						conn.close();
					}
				} catch (Exception e) {
				}
			}
		}
		return result;
	}
}
