-- Stored functions called by the native SQL. One statement per function, separated by a line
-- holding only ";;".
--
-- TAG_CHANGE(tags, tag, action): applies a tag action to a comma-separated tag list.
--   INSERIR  appends each entry of tag (itself a comma list) that tags lacks;
--   EXCLUIR  removes from tags every entry found in tag;
--   SOBREPOR returns tag (the list is replaced);
--   LIMPAR   returns an empty list.
-- Entries are compared whole, as find_in_set does; empty entries are dropped.
CREATE OR REPLACE FUNCTION TAG_CHANGE(p_tags TEXT, p_tag TEXT, p_action VARCHAR(20))
RETURNS TEXT
DETERMINISTIC
NO SQL
BEGIN
	DECLARE v_result TEXT DEFAULT '';
	DECLARE v_item TEXT;
	DECLARE v_rest TEXT;
	DECLARE v_action VARCHAR(20) DEFAULT UPPER(TRIM(IFNULL(p_action, '')));
	IF v_action = 'LIMPAR' THEN
		RETURN '';
	END IF;
	IF v_action = 'SOBREPOR' THEN
		RETURN IFNULL(p_tag, '');
	END IF;
	IF v_action = 'INSERIR' THEN
		-- keep the current list as it is (minus empty entries), then append the missing tags
		SET v_rest = IFNULL(p_tags, '');
		WHILE v_rest <> '' DO
			SET v_item = TRIM(SUBSTRING_INDEX(v_rest, ',', 1));
			SET v_rest = IF(LOCATE(',', v_rest) > 0, SUBSTRING(v_rest, LOCATE(',', v_rest) + 1), '');
			IF v_item <> '' AND FIND_IN_SET(v_item, v_result) = 0 THEN
				SET v_result = IF(v_result = '', v_item, CONCAT(v_result, ',', v_item));
			END IF;
		END WHILE;
		SET v_rest = IFNULL(p_tag, '');
		WHILE v_rest <> '' DO
			SET v_item = TRIM(SUBSTRING_INDEX(v_rest, ',', 1));
			SET v_rest = IF(LOCATE(',', v_rest) > 0, SUBSTRING(v_rest, LOCATE(',', v_rest) + 1), '');
			IF v_item <> '' AND FIND_IN_SET(v_item, v_result) = 0 THEN
				SET v_result = IF(v_result = '', v_item, CONCAT(v_result, ',', v_item));
			END IF;
		END WHILE;
		RETURN v_result;
	END IF;
	IF v_action = 'EXCLUIR' THEN
		SET v_rest = IFNULL(p_tags, '');
		WHILE v_rest <> '' DO
			SET v_item = TRIM(SUBSTRING_INDEX(v_rest, ',', 1));
			SET v_rest = IF(LOCATE(',', v_rest) > 0, SUBSTRING(v_rest, LOCATE(',', v_rest) + 1), '');
			IF v_item <> '' AND FIND_IN_SET(v_item, IFNULL(p_tag, '')) = 0 THEN
				SET v_result = IF(v_result = '', v_item, CONCAT(v_result, ',', v_item));
			END IF;
		END WHILE;
		RETURN v_result;
	END IF;
	RETURN p_tags;
END
;;
-- NEO_TIMEDIFF(inicio, fim): the time from inicio to fim as "H:MM:SS" with no upper bound on the
-- hours (unlike TIMEDIFF, capped at 838:59:59); at least two hour digits, "-" when fim is before
-- inicio, NULL when either is NULL. Callers read the hours as the text before the first ":" and
-- compare the value with pedido_etapa.sla_horas.
CREATE OR REPLACE FUNCTION NEO_TIMEDIFF(p_inicio DATETIME, p_fim DATETIME)
RETURNS VARCHAR(30)
DETERMINISTIC
NO SQL
BEGIN
	DECLARE v_segundos BIGINT;
	DECLARE v_sinal VARCHAR(1) DEFAULT '';
	DECLARE v_horas BIGINT;
	IF p_inicio IS NULL OR p_fim IS NULL THEN
		RETURN NULL;
	END IF;
	SET v_segundos = TIMESTAMPDIFF(SECOND, p_inicio, p_fim);
	IF v_segundos < 0 THEN
		SET v_sinal = '-';
		SET v_segundos = -v_segundos;
	END IF;
	SET v_horas = FLOOR(v_segundos / 3600);
	RETURN CONCAT(v_sinal,
		IF(v_horas < 10, CONCAT('0', v_horas), v_horas), ':',
		LPAD(FLOOR(MOD(v_segundos, 3600) / 60), 2, '0'), ':',
		LPAD(MOD(v_segundos, 60), 2, '0'));
END
