-- Seed rows, run at every start after schema.sql; every statement is idempotent (insert ignore).
-- Separator ";;" (application.properties).

-- estrutura_tipo: the ids and names of EstruturaTipoEnum (UNKNOW keeps id 0)
SET SESSION sql_mode = CONCAT(@@sql_mode, ',NO_AUTO_VALUE_ON_ZERO');;
INSERT IGNORE INTO estrutura_tipo (id, nome, produto_exclusivo) VALUES
	(0, 'UNKNOW', 0), (1, 'VIVO', 0), (2, 'TIM', 0), (3, 'CLARO', 0), (4, 'FFW', 0), (5, 'CONSULTORIA', 0),
	(6, 'FFWFINAL', 0), (7, 'CONSULTA_CREDITO', 0), (8, 'NI2', 0), (9, 'MAILING_CLIENTES', 0), (10, 'LIMPA_EMAIL', 0),
	(11, 'BUSCA_EMAIL', 0), (12, 'GESTOR_TBP', 0), (13, 'NEOCRM', 0), (14, 'TICKET', 0), (15, 'GENERICO', 0),
	(16, 'POLO', 0), (17, 'ALGAR', 0), (18, 'OI', 0), (19, 'SOLAR', 0), (20, 'WHATSAPP', 0), (21, 'SAUDE', 0),
	(22, 'SODEXO', 0), (23, 'PROVEDOR', 0), (24, 'GERADOR_LEADS', 0);;

-- configurations: every row the code reads through ConfigurationsService.get (it throws when one is missing)
INSERT IGNORE INTO configurations (configuracao, valor) VALUES
	('MANUTENCAO', 'false'),
	('AUTENTICACAO_SMS', 'false'),
	('STORAGE', 'GOOGLE'),
	('LOGINS_ACESSO_ASSINATURAS', 'master@acme'),
	('URL_YOUTUBE_2FA', 'https://www.youtube.com/'),
	('MENSAGEM_DOMINIO_INVALIDO', 'Domínio inválido: acesse o sistema pelo endereço da sua empresa.'),
	('USUARIO_DIAS_BLOQUEIO_INATIVIDADE', '90'),
	('TEMPO_MAXIMO_PESQUISA', '365'),
	('TEMPO_FECHAMENTO_ATENDIMENTO_INATIVO', '24'),
	('LIMITE_CONSULTA_ABR', '1000'),
	('LIMITE_DIARIO_COBERTURA', '100'),
	('LIMITE_DIARIO_OPORTUNIDADE', '100'),
	('LIMITE_DIARIO_RECEITA_ATIVIDADE', '100'),
	('LIMITE_DIARIO_RECEITA_CEP', '100'),
	('LIMITE_PROSPECT_BI', '1000'),
	('VALOR_SERASA_COM_PROTESTO', '10.00'),
	('VALOR_SERASA_SEM_PROTESTO', '5.00'),
	('VALOR_TEM_WHATS', '0.10'),
	('SERVICO_ENVIO_WHATS', 'servico'),
	('CONTAS_WHATS_NO_BOT', ''),
	('FRASES_SESSAO_INATIVA_META', 'session expired,24 hours'),
	('TOKEN_MOORSE', 'token-moorse-local'),
	('TOKEN_DATA_STONE', 'token-datastone-local'),
	('TOKEN_WEBHOOK_DATA_STONE', 'token-webhook-datastone-local'),
	('TOKEN_WEBHOOK_STARK_BANK', 'token-webhook-starkbank-local'),
	('LOGIN_ORBIT', 'neosales'),
	('SENHA_ORBIT', 'senha-orbit-local'),
	('JSON_DATA_STONE', '{"cpfCnpj":{"pf":0,"pj":0},"nome":{"pf":1,"pj":1},"nomeMae":{"pf":2,"pj":null},"dataNascimento":{"pf":3,"pj":null},"logradouro":{"pf":4,"pj":2},"numero":{"pf":5,"pj":3},"complemento":{"pf":6,"pj":4},"bairro":{"pf":7,"pj":5},"cidade":{"pf":8,"pj":6},"estado":{"pf":9,"pj":7},"cep":{"pf":10,"pj":8},"funcionarios":{"pf":null,"pj":9},"inicioContatos":{"pf":11,"pj":50}}');;

-- The first master user, master@acme (password in the README), in the estrutura "acme" with its
-- subscription and complement, so that a first login is possible.
INSERT IGNORE INTO cobranca_assinatura (id, ativo, bloqueado, divergente, inadimplente, cpf_cnpj, nome, proprietario,
	nro_usuarios, nro_logins_operadora, nro_ramais, nro_whatsapp, nro_leads, periodo_cobranca_meses, valor_mensal, data_criacao, tipo)
	VALUES (1, 1, 0, 0, 0, '11222333000181', 'ACME LTDA', 'JERIAM', 10, 10, 10, 10, 1000, 1, 0.00, '2026-01-01', 'PIX');;
INSERT IGNORE INTO estrutura (id, ativo, cpf_cnpj, nome, razao_social, estrutura_tipo_id)
	VALUES (1, 1, '11222333000181', 'acme', 'ACME LTDA', 1);;
INSERT IGNORE INTO usuario (id, confirmado, email, login, master, nome, perfil, sessao_unica, senha, tema,
	notificacao_na_view, secret_code, data_cadastro, tags)
	VALUES (1, 1, 'master@acme.example', 'master@acme', 1, 'Master', 'PROPRIETARIO', 0,
	'$2a$10$Dl.8sv8rhQVo2xFKLfxKPuJ7YCNrCyVjeofUTEan5AgTODOQkOY9q', 'DARK', 1, 'NEOSALESMASTER2FA', '2026-01-01', '');;
INSERT IGNORE INTO estrutura_usuario (id, ativo, rules, estrutura_id, usuario_id) VALUES (1, 1, '', 1, 1);;
INSERT IGNORE INTO estrutura_complemento (id, enviar_email_troca_proprietario, mostrar_atividade_vinculada, oportunidade_auto,
	oportunidade_velho, nome_campo_categoria, nome_campo_sub_categoria, obriga_campo_categoria, obriga_campo_sub_categoria,
	obriga_tag_retorno_futuro, token_integration, cobranca_assinatura_id, estrutura_id, usuario_master_id)
	VALUES (1, 0, 0, 0, 0, 'Categoria', 'Subcategoria', 0, 0, 0, 'token-integracao-acme', 1, 1, 1);;

-- External systems whose logins the estruturas keep (logins-operadora)
INSERT IGNORE INTO sistemas_externos (id, estrutura_tipo_id, sistema_externo) VALUES (1, 1, 'MVP'), (2, 2, 'RADAR'), (3, 2, 'TIM_VENDAS');;

-- Activity origins that the code looks up by name and never creates: NEOCRM for every estrutura
-- tipo, and the origins of the Vivo imports
CREATE UNIQUE INDEX IF NOT EXISTS uk_pedido_origem ON pedido_origem (estrutura_tipo_id, nome);;
INSERT IGNORE INTO pedido_origem (nome, ativo, estrutura_tipo_id) SELECT 'NEOCRM', 1, id FROM estrutura_tipo;;
INSERT IGNORE INTO pedido_origem (nome, ativo, estrutura_tipo_id) VALUES ('VIVO-CORP', 1, 1), ('SMARTVENDAS', 1, 1);;

CREATE UNIQUE INDEX IF NOT EXISTS uk_whatsapp_have_numero ON whatsapp_have (numero);;

-- Column mapping of the Vivo imports (the view only edits nome/posicao): per tipo, each field the
-- importer reads, nome = the header text (the field name), posicao = its 0-based column
CREATE UNIQUE INDEX IF NOT EXISTS uk_importacoes ON importacoes (tipo, campo);;
INSERT IGNORE INTO importacoes (tipo, campo, nome, posicao) VALUES
	('VIVO_MOVEL', 'NRO_PEDIDO', 'NRO_PEDIDO', 0), ('VIVO_MOVEL', 'NRO_COTACAO', 'NRO_COTACAO', 1),
	('VIVO_MOVEL', 'CPF_CNPJ', 'CPF_CNPJ', 2), ('VIVO_MOVEL', 'NOME_CLIENTE', 'NOME_CLIENTE', 3),
	('VIVO_MOVEL', 'STATUS_PEDIDO', 'STATUS_PEDIDO', 4), ('VIVO_MOVEL', 'DATA_INPUT', 'DATA_INPUT', 5),
	('VIVO_MOVEL', 'DATA_ATUALIZACAO', 'DATA_ATUALIZACAO', 6), ('VIVO_MOVEL', 'NOME_CONSULTOR', 'NOME_CONSULTOR', 7),
	('VIVO_MOVEL', 'CNPJ_FRESH', 'CNPJ_FRESH', 8), ('VIVO_MOVEL', 'NUMERO_LINHA', 'NUMERO_LINHA', 9),
	('VIVO_MOVEL', 'DDD', 'DDD', 10), ('VIVO_MOVEL', 'PLANO', 'PLANO', 11),
	('VIVO_MOVEL', 'TIPO_SOLICITACAO', 'TIPO_SOLICITACAO', 12), ('VIVO_MOVEL', 'QUANTIDADE', 'QUANTIDADE', 13),
	('VIVO_MOVEL', 'STATUS_LINHA', 'STATUS_LINHA', 14), ('VIVO_MOVEL', 'VALOR_NEGOCIADO', 'VALOR_NEGOCIADO', 15),
	('VIVO_MOVEL', 'APARELHO', 'APARELHO', 16), ('VIVO_MOVEL', 'VALOR_APARELHO', 'VALOR_APARELHO', 17),
	('VIVO_MOVEL', 'OPERADORA_DOADORA', 'OPERADORA_DOADORA', 18), ('VIVO_MOVEL', 'PORTABILIDADE', 'PORTABILIDADE', 19),
	('VIVO_MOVEL', 'MIGRACAO', 'MIGRACAO', 20), ('VIVO_MOVEL', 'SERVICO_INTERNET', 'SERVICO_INTERNET', 21),
	('VIVO_MOVEL', 'NRO_ORDEM', 'NRO_ORDEM', 22), ('VIVO_MOVEL', 'NOTA_FISCAL', 'NOTA_FISCAL', 23),
	('VIVO_MOVEL', 'ADABAS', 'ADABAS', 24), ('VIVO_MOVEL', 'DATA_DESCONEXAO', 'DATA_DESCONEXAO', 25),
	('VIVO_FIXA', 'NRO_PEDIDO', 'NRO_PEDIDO', 0), ('VIVO_FIXA', 'NRO_COTACAO', 'NRO_COTACAO', 1),
	('VIVO_FIXA', 'CPF_CNPJ', 'CPF_CNPJ', 2), ('VIVO_FIXA', 'NOME_CLIENTE', 'NOME_CLIENTE', 3),
	('VIVO_FIXA', 'STATUS_PEDIDO', 'STATUS_PEDIDO', 4), ('VIVO_FIXA', 'DATA_INPUT', 'DATA_INPUT', 5),
	('VIVO_FIXA', 'DATA_ATUALIZACAO', 'DATA_ATUALIZACAO', 6), ('VIVO_FIXA', 'NOME_CONSULTOR', 'NOME_CONSULTOR', 7),
	('VIVO_FIXA', 'CNPJ_FRESH', 'CNPJ_FRESH', 8), ('VIVO_FIXA', 'NUMERO_LINHA', 'NUMERO_LINHA', 9),
	('VIVO_FIXA', 'PLANO', 'PLANO', 10), ('VIVO_FIXA', 'TIPO_SOLICITACAO', 'TIPO_SOLICITACAO', 11),
	('VIVO_FIXA', 'VALOR_NEGOCIADO', 'VALOR_NEGOCIADO', 12), ('VIVO_FIXA', 'PORTABILIDADE', 'PORTABILIDADE', 13),
	('VIVO_FIXA', 'NRO_ORDEM', 'NRO_ORDEM', 14), ('VIVO_FIXA', 'NOTA_FISCAL', 'NOTA_FISCAL', 15),
	('VIVO_FIXA', 'ADABAS', 'ADABAS', 16), ('VIVO_FIXA', 'DATA_DESCONEXAO', 'DATA_DESCONEXAO', 17),
	('VIVO_MVP', 'NRO_PEDIDO', 'NRO_PEDIDO', 0), ('VIVO_MVP', 'NRO_COTACAO', 'NRO_COTACAO', 1),
	('VIVO_MVP', 'NUMERO_SIMULACAO', 'NUMERO_SIMULACAO', 2), ('VIVO_MVP', 'ORIGEM', 'ORIGEM', 3),
	('VIVO_MVP', 'CPF_CNPJ', 'CPF_CNPJ', 4), ('VIVO_MVP', 'NOME_CLIENTE', 'NOME_CLIENTE', 5),
	('VIVO_MVP', 'STATUS_PEDIDO', 'STATUS_PEDIDO', 6), ('VIVO_MVP', 'STATUS_SIMULACAO', 'STATUS_SIMULACAO', 7),
	('VIVO_MVP', 'DATA_INPUT', 'DATA_INPUT', 8), ('VIVO_MVP', 'DATA_ATUALIZACAO', 'DATA_ATUALIZACAO', 9),
	('VIVO_MVP', 'NOME_CONSULTOR', 'NOME_CONSULTOR', 10), ('VIVO_MVP', 'CNPJ_FRESH', 'CNPJ_FRESH', 11),
	('VIVO_MOVEL_STATUS', 'NRO_PEDIDO', 'NRO_PEDIDO', 0), ('VIVO_MOVEL_STATUS', 'STATUS_PEDIDO', 'STATUS_PEDIDO', 1),
	('VIVO_MOVEL_STATUS', 'REVISION', 'REVISION', 2),
	('VIVO_COTACAO_STATUS', 'NRO_PEDIDO', 'NRO_PEDIDO', 0), ('VIVO_COTACAO_STATUS', 'STATUS_PEDIDO', 'STATUS_PEDIDO', 1),
	('VIVO_COTACAO_STATUS', 'REVISION', 'REVISION', 2);;

-- Solicitation types of Vivo (estrutura tipo 1) that the order import looks up by name
-- (ImportacaoPersistService), with the ids PedidoItemSolicitacao.getStaticName names them by
INSERT IGNORE INTO pedido_item_solicitacao (id, nome, nome_composto, ativo, estrutura_tipo_id) VALUES
	(1, 'NOVO', 'NOVO', 1, 1), (4, 'RENOVACAO', 'RENOVACAO', 1, 1), (7, 'PORTADO', 'PORTADO', 1, 1),
	(11, 'MIGRACAO', 'MIGRACAO', 1, 1), (12, 'TROCA', 'TROCA', 1, 1), (13, 'MIGRACAO PP', 'MIGRACAO PP', 1, 1),
	(14, 'TT', 'TT', 1, 1), (19, 'MIGRACAO + TROCA', 'MIGRACAO + TROCA', 1, 1),
	(20, 'ATIVAÇÃO DE SERVIÇO', 'ATIVAÇÃO DE SERVIÇO', 1, 1);;

-- The service WhatsApp account (SERVICO_ENVIO_WHATS = its mooseId) of the estrutura acme, through the Moorse
-- provider: it checks whether numbers have WhatsApp and sends the system's own messages (codes)
INSERT IGNORE INTO whatsapp_conta (ativo, api_oficial, atendimento, marketing, notificacao, estrutura_id, numero, moose_id,
	fornecedor, observacao)
	SELECT 1, 0, 0, 0, 1, 1, '5511900000000', 'servico', 'MOORSE', 'Conta de serviço' FROM DUAL
	WHERE NOT EXISTS (SELECT 1 FROM whatsapp_conta WHERE moose_id = 'servico');;

-- The first tip of the home page, for every estrutura type (masters edit tips in dica-sistema)
INSERT IGNORE INTO dica_sistema (id, titulo, texto, modulo, padrao, data_postagem, lista_tipo_estrutura)
	SELECT 1, 'Primeiros passos', '<p>Use o menu ao lado para cadastrar usuários, clientes e atividades. Ative o 2FA em <b>Configuração 2FA</b>.</p>',
	'', 1, '2026-01-01', GROUP_CONCAT(nome ORDER BY id) FROM estrutura_tipo;;

-- The carrier of the carrier estrutura types (proposals and the client log read it)
UPDATE estrutura_tipo SET operadora = nome WHERE nome IN ('VIVO', 'TIM', 'CLARO', 'OI', 'ALGAR') AND operadora IS NULL;;

-- The Brazilian states, which the address forms choose from
INSERT IGNORE INTO cep_uf (sigla) VALUES ('AC'), ('AL'), ('AP'), ('AM'), ('BA'), ('CE'), ('DF'), ('ES'), ('GO'), ('MA'), ('MT'),
	('MS'), ('MG'), ('PA'), ('PB'), ('PR'), ('PE'), ('PI'), ('RJ'), ('RN'), ('RS'), ('RO'), ('RR'), ('SC'), ('SP'), ('SE'), ('TO');;

-- The price of an enrichment of the first estrutura (EstruturaFormView's default for a new one)
UPDATE estrutura_complemento SET valor_enriquecimento = 0.05 WHERE id = 1 AND valor_enriquecimento IS NULL;;

-- The first master in its own hierarchy, so that it is offered as the "Modelo" of the first users
INSERT IGNORE INTO hierarquia (estrutura_usuario_id, estrutura_usuario_filho_id) VALUES (1, 1);;

-- The state capitals (municipios, tipo 1) with their DDD, IBGE code and general CEP, which the CEP lookup resolves to
INSERT IGNORE INTO cep_localidade (id, nome, cep_uf_sigla, cep_tipo_localidade, ddd, codigo_ibge, cep_geral) VALUES
	(1, 'Rio Branco', 'AC', 1, '68', '1200401', '69900000'), (2, 'Maceió', 'AL', 1, '82', '2704302', '57000000'),
	(3, 'Macapá', 'AP', 1, '96', '1600303', '68900000'), (4, 'Manaus', 'AM', 1, '92', '1302603', '69000000'),
	(5, 'Salvador', 'BA', 1, '71', '2927408', '40000000'), (6, 'Fortaleza', 'CE', 1, '85', '2304400', '60000000'),
	(7, 'Brasília', 'DF', 1, '61', '5300108', '70000000'), (8, 'Vitória', 'ES', 1, '27', '3205309', '29000000'),
	(9, 'Goiânia', 'GO', 1, '62', '5208707', '74000000'), (10, 'São Luís', 'MA', 1, '98', '2111300', '65000000'),
	(11, 'Cuiabá', 'MT', 1, '65', '5103403', '78000000'), (12, 'Campo Grande', 'MS', 1, '67', '5002704', '79000000'),
	(13, 'Belo Horizonte', 'MG', 1, '31', '3106200', '30000000'), (14, 'Belém', 'PA', 1, '91', '1501402', '66000000'),
	(15, 'João Pessoa', 'PB', 1, '83', '2507507', '58000000'), (16, 'Curitiba', 'PR', 1, '41', '4106902', '80000000'),
	(17, 'Recife', 'PE', 1, '81', '2611606', '50000000'), (18, 'Teresina', 'PI', 1, '86', '2211001', '64000000'),
	(19, 'Rio de Janeiro', 'RJ', 1, '21', '3304557', '20000000'), (20, 'Natal', 'RN', 1, '84', '2408102', '59000000'),
	(21, 'Porto Alegre', 'RS', 1, '51', '4314902', '90000000'), (22, 'Porto Velho', 'RO', 1, '69', '1100205', '76800000'),
	(23, 'Boa Vista', 'RR', 1, '95', '1400100', '69300000'), (24, 'Florianópolis', 'SC', 1, '48', '4205407', '88000000'),
	(25, 'São Paulo', 'SP', 1, '11', '3550308', '01000000'), (26, 'Aracaju', 'SE', 1, '79', '2800308', '49000000'),
	(27, 'Palmas', 'TO', 1, '63', '1721000', '77000000');;
INSERT IGNORE INTO ddd (id, estado, cidade, ddd) SELECT id, cep_uf_sigla, nome, ddd FROM cep_localidade WHERE id <= 27;;
