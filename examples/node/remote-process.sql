-- Assigns a process to the node 127.0.0.2 of Safe server 1 (SafeServer) and adds the resource
-- RemoteWork, whose calls run in that process. Run it while the server is stopped (README,
-- "A node on another host"). COMMAND is run by the node, on its host, from its folder.

-- the node, by its address (-Dsafeusenetwork), linked to the server (link type 2)
INSERT INTO T_NODE (UNIQUE_ID, NODE_ID) VALUES (1, '127.0.0.2');
INSERT INTO T_SERVER_LINK (RES_PROC_ID, SERVER_ID, LINK_TYPE) VALUES (1, 1, 2);

-- the process (type, location, worker pool size, cluster size, maximum size, class to execute),
-- linked to the server (link type 1) and to the node
INSERT INTO T_PROCESS (PROCESS_ID, PROCESS_NAME, COMMAND, PROCESS_TYPE, PROCESS_LOCATION, FACTORY_SIZE, CLUSTER_SIZE, MAX_SIZE, CLASS_TO_EXECUTE) VALUES (1, 'RemoteProcess', 'java -Xmx256m -Djava.security.manager=allow -cp target/SafeLibs/SafeIsolation.jar -DsafeLibs=target/SafeLibs com.lanlaria.safe.manager.isolatedprocess.IsolatedProcessManager', 3, 1, 5, 1, 1, 'com.lanlaria.safe.manager.isolatedprocess.IsolatedSubProcessManager');
INSERT INTO T_SERVER_LINK (RES_PROC_ID, SERVER_ID, LINK_TYPE) VALUES (1, 1, 1);
INSERT INTO T_NODE_PROCESS_LINK (NID, PID) VALUES (1, 1);

-- a resource of process 1 (PROCESS_LEVEL above 0), linked to the server (link type 0)
INSERT INTO T_RESOURCE (RESOURCE_ID, TARGET, SERVER_PORT, LOCAL_PORT, MAX_CONNECTIONS, RESPONSE_TIMEOUT, CONNECTION_TIMEOUT, PROTOCOL, CONNECTION_RETRY, RESPONSE_RETRY, PROCESS_LEVEL, ISPAUSABLE, RESOURCE_TIMEOUT, PROCESS_ID, RESOURCE_NAME) VALUES (RESOURCE_SEQ.NEXTVAL, 'RemoteWork', 0, 0, 5, 30000, 30000, 0, 0, 0, 1, 1, 30000, 1, 'RemoteWork');
INSERT INTO T_SERVER_LINK (RES_PROC_ID, SERVER_ID, LINK_TYPE) SELECT RESOURCE_ID, 1, 0 FROM T_RESOURCE WHERE RESOURCE_NAME = 'RemoteWork';
