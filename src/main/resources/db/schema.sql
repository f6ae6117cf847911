-- Run at every start after Hibernate has updated the tables (spring.sql.init, separator ";;").
-- What Hibernate cannot build from the entities: tables only native SQL uses, and the unique
-- indexes (the schema update skips unique keys, see application.properties).

-- Who sees whom: one row per (estrutura_usuario, one of its hierarchy members)
CREATE TABLE IF NOT EXISTS hierarquia (
	estrutura_usuario_id BIGINT NOT NULL,
	estrutura_usuario_filho_id BIGINT NOT NULL,
	PRIMARY KEY (estrutura_usuario_id, estrutura_usuario_filho_id),
	KEY idx_hierarquia_filho (estrutura_usuario_filho_id)
) ENGINE=InnoDB;;

-- Staging table of the do-not-disturb import (NaoPerturbeService)
CREATE TABLE IF NOT EXISTS nao_perturbe_transit (
	numero VARCHAR(20) NOT NULL
) ENGINE=InnoDB;;

-- "cep-numero" keys of a company's addresses, searched by the company base filter
CREATE TABLE IF NOT EXISTS mailing_cep (
	mailing_id BIGINT NOT NULL,
	cep_numero VARCHAR(60) NOT NULL,
	PRIMARY KEY (mailing_id, cep_numero),
	KEY idx_mailing_cep (cep_numero)
) ENGINE=InnoDB;;

CREATE UNIQUE INDEX IF NOT EXISTS uk_configurations ON configurations (configuracao);;
CREATE UNIQUE INDEX IF NOT EXISTS uk_nao_perturbe_numero ON nao_perturbe (numero);;
CREATE UNIQUE INDEX IF NOT EXISTS uk_transcricao_audio_hash ON transcricao_audio (hash);;
CREATE UNIQUE INDEX IF NOT EXISTS uk_usuario_login ON usuario (login);;
CREATE UNIQUE INDEX IF NOT EXISTS uk_mailing_cpf_cnpj ON mailing (cpf_cnpj);;
CREATE UNIQUE INDEX IF NOT EXISTS uk_data_stone_cpf_cnpj ON data_stone (cpf_cnpj);;
CREATE UNIQUE INDEX IF NOT EXISTS uk_tokens_hash ON tokens (hash);;
CREATE UNIQUE INDEX IF NOT EXISTS uk_oauth2off_token ON oauth2off_token (token);;
CREATE UNIQUE INDEX IF NOT EXISTS uk_operadora_codigo ON operadora (codigo);;
CREATE UNIQUE INDEX IF NOT EXISTS uk_mailing_view ON mailing_view (mailing_id, estrutura_usuario_id);;
-- The index the activity panel and Kanban query names in a force index hint (ProducaoPainelRepositoryImpl)
CREATE INDEX IF NOT EXISTS idx_pedido_estrutura_tipo_etapa_data ON pedido (estrutura_usuario_id, pedido_tipo, pedido_etapa_id, data_hora_atualizacao);;
-- Long HTML text of an activity (the Prospect BI lead text is about 400 characters)
ALTER TABLE pedido MODIFY COLUMN complementos TEXT;;
