-- Схема БД клиента (Derby): Database.createDatabaseAtPath делит файл по точке с запятой и выполняет части одним пакетом
create table SYSPARAMS (NAME varchar(50) not null primary key, VALUE varchar(255));
insert into SYSPARAMS (NAME, VALUE) values ('DBVER', '1');
create table BANKSDICT (BIC bigint not null primary key, NAME varchar(255), ACCOUNT varchar(50), ACTIVE boolean, MODIFIED date);
create table PAYER (OID varchar(50) not null primary key, NAME varchar(255), INN varchar(50), KPP varchar(50), BANKBIC bigint, ACCOUNT varchar(50),
	IS_DEFAULT boolean, IS_INDPRED boolean, SUBJECT varchar(255), STATE varchar(255), EMAIL varchar(255), TELNUMBER varchar(50));
create table PAYEEDICT (OID varchar(50) not null primary key, INN varchar(50), KPP varchar(50), NAME varchar(255), ACCOUNT varchar(50), BANKBIC bigint,
	PURPOSE varchar(1000), DRAWERSTATUS varchar(50), CBC varchar(50), OKATO varchar(50), PAYTREASON varchar(50), TAXPERIOD varchar(50),
	TAXDOCNO varchar(50), TAXDOCDATE varchar(50), TAXPAYTKIND varchar(50), COMMENT varchar(1000));
create table ED101 (OID varchar(50) not null primary key, STATUS varchar(50), DOCDATE date, DOCNO integer, SUMMA double, PAYTKIND integer,
	PAYER_BANKBIC bigint, PAYER_NAME varchar(255), PAYER_INN varchar(50), PAYER_KPP varchar(50), PAYER_ACCOUNT varchar(50),
	PAYEE_BANKBIC bigint, PAYEE_NAME varchar(255), PAYEE_INN varchar(50), PAYEE_KPP varchar(50), PAYEE_ACCOUNT varchar(50),
	PURPOSE varchar(1000), PRIORITY integer, DRAWERSTATUS varchar(50), CBC varchar(50), OKATO varchar(50), PAYTREASON varchar(50),
	TAXPERIOD varchar(50), TAXDOCNO varchar(50), TAXDOCDATE varchar(50), TAXPAYTKIND varchar(50), POID varchar(50), COMMENT varchar(1000),
	VERIFICATION_STATUS integer, SENT timestamp, KODUIN varchar(25), PACKETHASH varchar(255), TYPEDOC integer, OTHERPAYER integer,
	CODEPURPOSE varchar(50), KEYOWNERNAME varchar(255));
create table MESSAGE (OID varchar(50) not null primary key, STATUS varchar(50), MSGDATE date, SUBJECT varchar(255), BODY varchar(32000),
	RECIPIENT varchar(255), IN_OUT integer, VERIFICATION_STATUS integer, ACCOUNT varchar(50), OIDABS varchar(50), SENDFILENAME varchar(1000),
	PATHSENDFILE varchar(1000), HASHFILE varchar(255), SENT timestamp, COMMENT varchar(1000));
create table ADDRESSBOOK (OID varchar(50) not null primary key, NAME varchar(255));
create table SIGN (DOCOID varchar(50), OWNER varchar(255), TM timestamp, SIGNATURE blob, ALGNAME varchar(255), KEYOWNERNAME varchar(255));
create table DOCCOMPLETEINFO (OID varchar(50) not null primary key, BANKOID varchar(50), TM timestamp, OPERATOR_NAME varchar(255),
	OPERATOR_CODE integer, SIGN varchar(32000));
create table OBJECTS (OID varchar(50) not null primary key, OBJ_OID varchar(50), NAME varchar(255), VALUE varchar(255));
create table USERS (OID varchar(255) not null primary key, ACTIVE integer, MODIFY date, PASSMD5 varchar(255));
create table CERTS (OID varchar(255) not null primary key, ACTIVE integer, ADDED timestamp);
create table SALDO (DT date, ACCOUNT varchar(50), PREVDT date, INSUM double, OUTSUM double, DEBITTURN double, CREDITTURN double,
	TM timestamp, SUMBLOCK double, ISSTOP boolean, SUMBLOCKCRED double);
create table EXTRACTS (DT date, ACCOUNT varchar(50), DOCTYPECODE integer, DOCDATE date, DOCNO integer, SUMMA double,
	PAYER_BANKBIC bigint, PAYER_NAME varchar(255), PAYER_INN varchar(50), PAYER_KPP varchar(50), PAYER_ACCOUNT varchar(50),
	PAYEE_BANKBIC bigint, PAYEE_NAME varchar(255), PAYEE_INN varchar(50), PAYEE_KPP varchar(50), PAYEE_ACCOUNT varchar(50),
	PURPOSE varchar(1000), PRIORITY integer, DRAWERSTATUS varchar(50), CBC varchar(50), OKATO varchar(50), PAYTREASON varchar(50),
	TAXPERIOD varchar(50), TAXDOCNO varchar(50), TAXDOCDATE varchar(50), TAXPAYTKIND varchar(50), DELIVERYDATE date,
	KODUIN varchar(50), CODEPURPOSE varchar(50));
create table STATEMENT_DIC (ID_STATEMENT_DIC integer not null primary key, NAME varchar(255), ACTIVE smallint);
create table STATEMENT_DIC_FIELDS (ID_FIELD integer not null primary key, ID_STATEMENT_DIC integer, FIELD_TYPE varchar(50),
	FIELD_NAME varchar(255), FIELD_LENGHT smallint, ACTIVE smallint, OPTIONAL smallint);
create table STATEMENT (OID varchar(50) not null primary key, ID_STATEMENT_DIC integer, STATUS varchar(50), CREATED date,
	VERIFICATION_STATUS integer, ACCOUNT varchar(50), COMMENT varchar(1000), SENT timestamp);
create table STATEMENT_FIELDS (OID_STATEMENT varchar(50), STATEMENT_DIC_FIELDS_ID integer, FIELD_VALUE varchar(4000));
create table CASH_DIC (ID_CASH_DIC integer not null primary key, NAME varchar(255), ACTIVE smallint);
create table CASH_DIC_FIELDS (ID_FIELD integer not null primary key, ID_CASH_DIC integer, FIELD_TYPE varchar(50),
	FIELD_NAME varchar(255), FIELD_LENGHT smallint, ACTIVE smallint, OPTIONAL smallint);
create table CASH (OID varchar(50) not null primary key, ID_CASH_DIC integer, STATUS varchar(50), CREATED date,
	VERIFICATION_STATUS integer, ACCOUNT varchar(50), COMMENT varchar(1000), SENT timestamp);
create table CASH_FIELDS (OID_CASH varchar(50), CASH_DIC_FIELDS_ID integer, FIELD_VALUE varchar(4000));
create table CREDIT_DIC (ID_CREDIT_DIC integer not null primary key, NAME varchar(255), ACTIVE smallint);
create table CREDIT_DIC_FIELDS (ID_FIELD integer not null primary key, ID_CREDIT_DIC integer, FIELD_TYPE varchar(50),
	FIELD_NAME varchar(255), FIELD_LENGHT smallint, ACTIVE smallint, OPTIONAL smallint);
create table CREDIT (OID varchar(50) not null primary key, ID_CREDIT_DIC integer, STATUS varchar(50), CREATED date,
	VERIFICATION_STATUS integer, ACCOUNT varchar(50), COMMENT varchar(1000), SENT timestamp);
create table CREDIT_FIELDS (OID_CREDIT varchar(50), CREDIT_DIC_FIELDS_ID integer, FIELD_VALUE varchar(4000));
create table ZPFILES (OID varchar(50) not null primary key, DT date, STATUS varchar(50), SENT timestamp, COMMENT varchar(1000),
	ORG varchar(255), PER varchar(255), DNUM varchar(255), DPP varchar(255), FIOBOSS varchar(255), FIOGB varchar(255), NDD varchar(255),
	FIOSENDER varchar(255), VERIFICATION_STATUS integer);
create table ZPRECEPIENTS (OID varchar(50) not null primary key, NUM integer, ACC varchar(50), SUMMA double, LNAME varchar(255),
	FNAME varchar(255), MNAME varchar(255), OIDFILES varchar(50));
-- Срочное обязательство: его строит ServiceExchange.makeUrgent (вид 2, поля 101-113) по исполненной заявке вида 1
insert into CREDIT_DIC (ID_CREDIT_DIC, NAME, ACTIVE) values (2, 'Срочное обязательство', 0);
insert into CREDIT_DIC_FIELDS (ID_FIELD, ID_CREDIT_DIC, FIELD_TYPE, FIELD_NAME, FIELD_LENGHT, ACTIVE, OPTIONAL) values
	(101, 2, 'string', 'Номер договора об открытии кредитной линии', 50, 1, 0),
	(102, 2, 'date', 'Дата договора об открытии кредитной линии', 10, 1, 0),
	(103, 2, 'date', 'Дата срочного обязательства', 10, 1, 0),
	(104, 2, 'string', 'Сумма срочного обязательства, руб.', 16, 1, 0),
	(105, 2, 'string', 'Ставка, %', 16, 1, 0),
	(106, 2, 'string', 'Адрес заемщика', 500, 1, 0),
	(107, 2, 'string', 'Телефон заемщика', 50, 1, 0),
	(108, 2, 'account', 'Счет основного долга', 20, 1, 0),
	(109, 2, 'account', 'Счет начислений за пользование кредитом', 20, 1, 0),
	(110, 2, 'date', 'Дата полного погашения кредита', 10, 1, 0),
	(111, 2, 'string', 'Кредитор', 160, 1, 0),
	(112, 2, 'string', 'Филиал', 160, 1, 0),
	(113, 2, 'string', 'Заемщик', 160, 1, 0)
;
-- Виды заявлений, заявок на наличные и кредитных заявок, которые клиент может создать до первого обмена
insert into STATEMENT_DIC (ID_STATEMENT_DIC, NAME, ACTIVE) values (1, 'Заявление о закрытии счета', 1), (2, 'Заявление на получение справки', 1);
insert into STATEMENT_DIC_FIELDS (ID_FIELD, ID_STATEMENT_DIC, FIELD_TYPE, FIELD_NAME, FIELD_LENGHT, ACTIVE, OPTIONAL) values
	(1, 1, 'account', 'Закрываемый счет', 20, 1, 0),
	(2, 1, 'date', 'Дата закрытия', 10, 1, 0),
	(3, 1, 'string', 'Причина закрытия', 500, 1, 1),
	(4, 2, 'string', 'Вид справки', 255, 1, 0),
	(5, 2, 'date', 'На дату', 10, 1, 0);
-- Заявка на наличные: вид - подразделение банка, форма всегда вида 1 с полями в порядке колонок CashEditor
insert into CASH_DIC (ID_CASH_DIC, NAME, ACTIVE) values (1, 'Головной офис', 1), (2, 'Дополнительный офис', 1);
insert into CASH_DIC_FIELDS (ID_FIELD, ID_CASH_DIC, FIELD_TYPE, FIELD_NAME, FIELD_LENGHT, ACTIVE, OPTIONAL) values
	(1, 1, 'string', 'Подразделение банка', 255, 1, 0),
	(2, 1, 'date', 'Дата выдачи', 10, 1, 0),
	(3, 1, 'string', 'Сумма', 16, 1, 0),
	(4, 1, 'account', 'Счёт', 20, 1, 0),
	(5, 1, 'payer_name', 'Получатель', 255, 1, 0);
insert into CREDIT_DIC (ID_CREDIT_DIC, NAME, ACTIVE) values (1, 'Заявка на получение кредита', 1);
insert into CREDIT_DIC_FIELDS (ID_FIELD, ID_CREDIT_DIC, FIELD_TYPE, FIELD_NAME, FIELD_LENGHT, ACTIVE, OPTIONAL) values
	(1, 1, 'string', 'Номер договора об открытии кредитной линии', 50, 1, 0),
	(2, 1, 'date', 'Дата договора об открытии кредитной линии', 10, 1, 0),
	(3, 1, 'string', 'Сумма кредита, руб.', 16, 1, 0),
	(4, 1, 'date', 'Дата получения кредита', 10, 1, 0),
	(5, 1, 'account', 'Счет для зачисления', 20, 1, 0)
