-- Safe seed data, run once on a new database after safe-schema.sql.
-- Plain statements, each ending with ';' at the end of a line.

-- This Safe engine (SafeServerName).
INSERT INTO T_SERVERS (UNIQUE_ID, SERVER_NAME) VALUES (1, 'SafeServer');

-- default isolated process: none stored. With PreloadNode=true NodeProcessAssignment builds it
-- (id 0, command from JavaHome, IsoProcessDefaultVMParam, SafeLibs) for the local node, and the
-- WORKER resource is made in memory when the node assigns it; a row here would start a second worker.
