-- Tables of the tcw_work database that the TCW agent reads and writes (see cc.calridex.main.Db).
-- The web panel fills users, controllers, sensors, queue and push_status.

CREATE TABLE IF NOT EXISTS users (
  user_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(64) NOT NULL,
  credit INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS controllers_model (
  controller_model_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(32) NOT NULL
);

-- controller_type: '1' server mode (polled by the agent), '2' client mode (pushes its status)
CREATE TABLE IF NOT EXISTS controllers (
  controller_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  user_id BIGINT NOT NULL,
  controller_model_id BIGINT NOT NULL,
  controller_type CHAR(1) NOT NULL DEFAULT '1',
  controller_client_id VARCHAR(64),
  controller_client_key VARCHAR(64),
  hostname VARCHAR(128),
  ip_address VARCHAR(64),
  port VARCHAR(5),
  username VARCHAR(64),
  password VARCHAR(64),
  authentication CHAR(1) NOT NULL DEFAULT '0',
  refresh_rate INT NOT NULL DEFAULT 60,
  copy_sensor TINYINT NOT NULL DEFAULT 0,
  deleted CHAR(1) NOT NULL DEFAULT '0'
);

CREATE TABLE IF NOT EXISTS sensors (
  sensor_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  controller_id BIGINT NOT NULL,
  sensor_key VARCHAR(32) NOT NULL,
  title VARCHAR(128),
  description VARCHAR(128),
  value1_status CHAR(1) NOT NULL DEFAULT '0',
  value2_status CHAR(1) NOT NULL DEFAULT '0',
  deleted CHAR(1) NOT NULL DEFAULT '0'
);

-- created: Unix time in seconds
CREATE TABLE IF NOT EXISTS sensors_history (
  sensor_history_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  user_id BIGINT NOT NULL,
  sensor_id BIGINT NOT NULL,
  value1_sensor VARCHAR(64),
  value2_sensor VARCHAR(64),
  value1_sensor_bin VARCHAR(64),
  value2_sensor_bin VARCHAR(64),
  value1_alarm INT NOT NULL DEFAULT 0,
  value2_alarm INT NOT NULL DEFAULT 0,
  created BIGINT NOT NULL,
  KEY sensor_created (sensor_id, created)
);

-- status: 1 pending, 2 executing, 3 finished, 4 failed (CommandStruct.STATUS_*);
-- commands: 'toggle' or 'pulse'; params: the device's key=value, e.g. r1=1
CREATE TABLE IF NOT EXISTS queue (
  queue_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  sensor_id BIGINT NOT NULL,
  commands VARCHAR(16) NOT NULL,
  params VARCHAR(64) NOT NULL,
  status TINYINT NOT NULL DEFAULT 1,
  created BIGINT NOT NULL,
  execution_date BIGINT,
  deleted CHAR(1) NOT NULL DEFAULT '0'
);

-- content: the status XML a client-mode controller pushed; created: Unix time in seconds
CREATE TABLE IF NOT EXISTS push_status (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  controller_client_id VARCHAR(64) NOT NULL,
  controller_client_key VARCHAR(64) NOT NULL,
  content TEXT NOT NULL,
  created BIGINT NOT NULL,
  processed TINYINT NOT NULL DEFAULT 0
);
