-- Safe batch calls (PostgreSQL), for the BatchCallLoader: the database that the BatchDataSource
-- setting names. Run it as the database's owner; it may be run again.

CREATE SCHEMA IF NOT EXISTS safe;
CREATE SCHEMA IF NOT EXISTS safe_batch;

-- Waiting batch calls: one call's XML (<SAFE><CALL …>…</SAFE>) in one or more rows, joined in
-- SEQ order; SERVER_NAME is the SafeServerName of the server that runs it.
CREATE TABLE IF NOT EXISTS safe.t_batch_calls (
  call_id BIGINT NOT NULL,
  seq INTEGER NOT NULL,
  server_name VARCHAR(255) NOT NULL,
  data TEXT
);

CREATE INDEX IF NOT EXISTS t_b_call_id_i ON safe.t_batch_calls (call_id);

-- Up to p_size waiting call ids of the server p_server_name, lowest first.
CREATE OR REPLACE FUNCTION safe_batch.get_next_batch(p_server_name VARCHAR, p_size BIGINT, OUT p_call_ids BIGINT[]) AS $$
  SELECT coalesce(array_agg(c.call_id ORDER BY c.call_id), '{}')
  FROM (SELECT DISTINCT call_id FROM safe.t_batch_calls WHERE server_name = p_server_name ORDER BY call_id LIMIT p_size) c
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION safe_batch.delete_batch_call(p_call_id BIGINT) RETURNS void AS $$
  DELETE FROM safe.t_batch_calls WHERE call_id = p_call_id
$$ LANGUAGE sql;
