-- Safe database schema (Oracle SQL; runs on H2 in MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH).
-- Plain statements, each ending with ';' at the end of a line.
-- Tables marked "positional" are read by column position (SELECT * / r.*): keep the order.

-- Safe engines; UNIQUE_ID must be the first column (SELECT * FROM t_servers, column 1 = id).
CREATE TABLE T_SERVERS (
  UNIQUE_ID NUMBER(10) NOT NULL PRIMARY KEY,
  SERVER_NAME VARCHAR2(255) NOT NULL UNIQUE
);

-- Links resources (LINK_TYPE 0), processes (1) and nodes (2) to a server.
CREATE TABLE T_SERVER_LINK (
  RES_PROC_ID NUMBER(10) NOT NULL,
  SERVER_ID NUMBER(10) NOT NULL,
  LINK_TYPE NUMBER(10) NOT NULL
);

-- Resources (positional). GROUP_PATH NULL = root; PARENT = the name of the resource this one
-- is an alias of, NULL if none; timeouts in milliseconds; flags 0/1.
CREATE TABLE T_RESOURCE (
  RESOURCE_ID NUMBER(10) NOT NULL PRIMARY KEY,
  TARGET VARCHAR2(1000),
  SERVER_PORT NUMBER(10),
  LOCAL_PORT NUMBER(10),
  MAX_CONNECTIONS NUMBER(10),
  RESPONSE_TIMEOUT NUMBER(19),
  CONNECTION_TIMEOUT NUMBER(19),
  PROTOCOL NUMBER(10),
  CONNECTION_RETRY NUMBER(10),
  RESPONSE_RETRY NUMBER(10),
  PROCESS_LEVEL NUMBER(10),
  ISPAUSABLE NUMBER(1),
  RESOURCE_TIMEOUT NUMBER(19),
  PROCESS_ID NUMBER(10) NOT NULL,
  GROUP_PATH VARCHAR2(1000),
  RESOURCE_NAME VARCHAR2(255) NOT NULL,
  PAUSED NUMBER(1) DEFAULT 0,
  BLOCKED NUMBER(1) DEFAULT 0,
  PARENT VARCHAR2(255)
);

CREATE SEQUENCE RESOURCE_SEQ START WITH 1 INCREMENT BY 1;

-- Resource parameters; PARAM_DATA holds short values, PARAM_CLOB long ones.
CREATE TABLE T_PARAMETERS (
  PARAM_ID NUMBER(10) NOT NULL PRIMARY KEY,
  PARAM_NAME VARCHAR2(255),
  PARAM_TYPE VARCHAR2(255),
  PARAM_DATA VARCHAR2(4000),
  PARAM_CLOB CLOB
);

CREATE TABLE T_RESOURCE_PARAMETER_LINK (
  RESOURCE_ID NUMBER(10) NOT NULL,
  PARAM_ID NUMBER(10) NOT NULL
);

-- Worker pools: POOL_ID is the process id of the pool owner.
CREATE TABLE T_PROCESS_POOL (
  POOL_ID NUMBER(10) NOT NULL,
  PROCESS_ID NUMBER(10) NOT NULL
);

-- Nodes; NODE_ID is the node's IP address.
CREATE TABLE T_NODE (
  UNIQUE_ID NUMBER(10) NOT NULL PRIMARY KEY,
  NODE_ID VARCHAR2(255) NOT NULL
);

-- Process to node assignment; NID -1 = not assigned.
CREATE TABLE T_NODE_PROCESS_LINK (
  NID NUMBER(10) NOT NULL,
  PID NUMBER(10) NOT NULL
);

-- Isolated processes (positional: 1 id, 2 name, 3 command, 6 type, 7 location, 8 factory size,
-- 9 cluster size, 10 max size, 11 class to execute; columns 4 and 5 are not read).
CREATE TABLE T_PROCESS (
  PROCESS_ID NUMBER(10) NOT NULL PRIMARY KEY,
  PROCESS_NAME VARCHAR2(255),
  COMMAND VARCHAR2(4000),
  PARAMETERS VARCHAR2(4000),
  DESCRIPTION VARCHAR2(4000),
  PROCESS_TYPE NUMBER(10),
  PROCESS_LOCATION NUMBER(10),
  FACTORY_SIZE NUMBER(10),
  CLUSTER_SIZE NUMBER(10),
  MAX_SIZE NUMBER(10),
  CLASS_TO_EXECUTE VARCHAR2(1000)
);

-- Saved values of the system settings (defaults: SafeSystemProperties.xml). VALUE is a keyword
-- in H2: it is quoted here, and statements naming it need NON_KEYWORDS=VALUE in the H2 URL.
CREATE TABLE T_SYSTEM_PROPERTIES (
  NAME VARCHAR2(255) PRIMARY KEY,
  "VALUE" CLOB
);

-- Safe's own keys, one row (ID 1): DH public key, encrypted private key, encrypted system key,
-- and the PBE algorithm and provider they were made with.
CREATE TABLE T_SAFE_KEYS (
  ID NUMBER PRIMARY KEY,
  PUBLIC_KEY CLOB,
  PRIVATE_KEY CLOB,
  SYSTEM_KEY CLOB,
  ALGORITHM VARCHAR2(255),
  PROVIDER VARCHAR2(255)
);

-- Users: DH public key and the system key encrypted for the user.
CREATE TABLE T_USERS (
  USER_NAME VARCHAR2(255) PRIMARY KEY,
  PUBLIC_KEY CLOB,
  SYSTEM_KEY CLOB
);

CREATE SEQUENCE CALL_ID_SEQ START WITH 1 INCREMENT BY 1;

-- The log table of the database log writer (AXiOSSGenericWriter), filled by the procedure
-- safe.safe_logging.add_log(log type, text): on H2 an alias of DBCommsBean.addLog in schema
-- SAFE_LOGGING of this database, SAFE. A finished call's line also holds the call's id and end
-- time (ms); those rows are the call archive.
CREATE TABLE T_LOG (
  LOG_TYPE VARCHAR2(20),
  CALL_ID NUMBER(10),
  DATE_LOGGED NUMBER(19),
  END_TIME NUMBER(19),
  LOG_TEXT VARCHAR2(4000)
);

CREATE INDEX T_LOG_CALL_ID_I ON T_LOG (CALL_ID);

CREATE SCHEMA SAFE_LOGGING;

CREATE ALIAS SAFE_LOGGING.ADD_LOG FOR 'com.lanlaria.safe.core.ejb.DBCommsBean.addLog';
