-- Stand-in for the host program's tables, with a little sample data. Db.getConn() runs this file
-- when the table dati_azienda is missing.
drop table if exists dati_azienda, clie_forn, test_fatt, test_ddt, test_ddt_acquisto, test_ordi,
    test_ordi_acquisto, scadenze, files;

create table dati_azienda (id int primary key, ragione_sociale varchar(100), email varchar(255));
insert into dati_azienda values (1, 'Eldalor Srl', 'amministrazione@eldalor.example');

create table clie_forn (codice int primary key, ragione_sociale varchar(100), email varchar(255));
insert into clie_forn values
    (1, 'Rossi Mario', 'mario.rossi@clienti.example'),
    (2, 'Bianchi Spa', 'contabilita@bianchi.example;acquisti@bianchi.example'),
    (3, 'Bianchi Logistica Srl', 'contabilita@bianchi.example;acquisti@bianchi.example'),
    (4, 'Verdi Giuseppe', null),
    (10, 'Cartiera Neri Srl', 'ordini@cartierneri.example');

create table test_fatt (id int primary key, numero int, anno int, data date, cliente int, totale decimal(15,2));
insert into test_fatt values
    (1, 1, 2026, '2026-01-15', 1, 1220.00),
    (2, 2, 2026, '2026-02-10', 2, 610.50),
    (3, 3, 2026, '2026-03-05', 3, 244.00),
    (4, 4, 2026, '2026-03-20', 4, 100.00);

create table test_ddt (id int primary key, numero int, anno int, data date, cliente int, totale decimal(15,2));
insert into test_ddt values (1, 1, 2026, '2026-01-12', 1, 1220.00), (2, 2, 2026, '2026-02-08', 2, 610.50);

create table test_ddt_acquisto (id int primary key, numero int, anno int, data date, fornitore int, totale decimal(15,2));
insert into test_ddt_acquisto values (1, 15, 2026, '2026-01-20', 10, 350.00), (2, 21, 2026, '2026-02-18', 10, 90.00);

create table test_ordi (id int primary key, numero int, anno int, data date, cliente int, totale decimal(15,2));
insert into test_ordi values (1, 1, 2026, '2026-01-05', 1, 1220.00), (2, 2, 2026, '2026-02-01', 3, 244.00);

create table test_ordi_acquisto (id int primary key, numero int, anno int, data date, fornitore int, totale decimal(15,2));
insert into test_ordi_acquisto values (1, 7, 2026, '2026-01-10', 10, 350.00), (2, 8, 2026, '2026-02-11', 10, 90.00);

create table scadenze (id int primary key, id_doc int, data_scadenza date, importo decimal(15,2));
insert into scadenze values
    (1, 1, '2026-02-15', 1220.00),
    (2, 2, '2026-03-10', 610.50),
    (3, 3, '2026-04-05', 244.00),
    (4, 4, '2026-04-20', 100.00);

create table files (id int primary key, tabella varchar(50), id_doc int, filename varchar(255), md5 varchar(32),
    type varchar(10), content longblob);
insert into files values (1, 'test_fatt', 1, 'condizioni_vendita.txt', md5('Condizioni di vendita'), 'txt',
    'Condizioni di vendita');
