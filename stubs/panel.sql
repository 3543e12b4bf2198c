-- Stand-in for the rows that the web panel (not part of this project) keeps in tcw_work:
-- a user, the controller models, one server-mode controller per model on the stand-in devices
-- (stubs/TcwDevice.java on ports 18240, 18181, 18122), their sensors, one pending relay command,
-- and one client-mode controller with one pushed status. It empties those tables first.
DELETE FROM sensors_history;
DELETE FROM push_status;
DELETE FROM queue;
DELETE FROM sensors;
DELETE FROM controllers;
DELETE FROM controllers_model;
DELETE FROM users;

INSERT INTO users (user_id, username, credit) VALUES (1, 'demo', 5);

INSERT INTO controllers_model (controller_model_id, title) VALUES
  (1, 'TCW240B'), (2, 'TCW181B-CM'), (3, 'TCW122B-CM'), (4, 'TCG120');

INSERT INTO controllers (controller_id, user_id, controller_model_id, controller_type, controller_client_id,
    controller_client_key, hostname, ip_address, port, username, password, authentication, refresh_rate, copy_sensor) VALUES
  (1, 1, 1, '1', NULL, NULL, 'tcw240b', '127.0.0.1', '18240', NULL, NULL, '0', 10, 1),
  (2, 1, 2, '1', NULL, NULL, 'tcw181b', '127.0.0.1', '18181', 'admin', 'secret', '1', 10, 0),
  (3, 1, 3, '1', NULL, NULL, 'tcw122b', '127.0.0.1', '18122', NULL, NULL, '0', 10, 1),
  (4, 1, 3, '2', 'CM122-0001', 'k3y-0001', 'tcw122b-client', NULL, NULL, NULL, NULL, '0', 60, 1);

INSERT INTO sensors (sensor_id, controller_id, sensor_key, title, value1_status, value2_status) VALUES
  (1, 1, 'Sensor 1', 'Sensor 1', '1', '1'),
  (2, 1, 'Sensor A/I 1', 'Voltage', '1', '0'),
  (3, 1, 'Sensor D/I 1', 'Door', '1', '0'),
  (4, 1, 'Relay 1', 'Fan', '1', '0'),
  (5, 2, 'Sensor D/I 1', 'Gate', '1', '0'),
  (6, 2, 'Relay 1', 'Pump', '1', '0'),
  (7, 2, 'Relay 2', 'Light', '1', '0'),
  (8, 3, 'Sensor 1', 'Greenhouse', '1', '1'),
  (9, 3, 'Sensor A/I 1', 'Battery', '1', '0'),
  (10, 3, 'Sensor D/I 1', 'Window', '1', '0'),
  (11, 3, 'Relay 1', 'Heater', '1', '0'),
  (12, 4, 'Sensor 1', 'Field', '1', '1'),
  (13, 4, 'Relay 1', 'Valve', '1', '0');

INSERT INTO queue (sensor_id, commands, params, status, created) VALUES (6, 'toggle', 'r1=1', 1, UNIX_TIMESTAMP());

INSERT INTO push_status (controller_client_id, controller_client_key, created, content) VALUES ('CM122-0001', 'k3y-0001', UNIX_TIMESTAMP(),
'<?xml version="1.0" encoding="UTF-8"?>
<Monitor>
<Device>TCW122B-CM</Device>
<ID>D8:80:39:12:2B:02</ID>
<Hostname>TCW122B-field</Hostname>
<DigitalInput1>CLOSED</DigitalInput1><DigitalInput1Description>Lid</DigitalInput1Description>
<DigitalInput2>CLOSED</DigitalInput2><DigitalInput2Description>Door</DigitalInput2Description>
<Relay1>ON</Relay1><Relay1Description>Valve</Relay1Description><Relay1Control>0</Relay1Control>
<Relay2>OFF</Relay2><Relay2Description>Pump</Relay2Description><Relay2Control>0</Relay2Control>
<pulseWidth>3</pulseWidth>
<AnalogInput1>11.8V</AnalogInput1><AnalogInput1Description>Battery</AnalogInput1Description>
<AnalogInput2>0.0V</AnalogInput2><AnalogInput2Description>Analog 2</AnalogInput2Description>
<Temperature1>17.4°C</Temperature1><Humidity1>71.2%RH</Humidity1><Sensor1Description>Field</Sensor1Description>
<Temperature2>16.9°C</Temperature2><Humidity2>73.0%RH</Humidity2><Sensor2Description>Ditch</Sensor2Description>
</Monitor>');
