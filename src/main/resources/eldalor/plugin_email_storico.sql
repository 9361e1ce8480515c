create table if not exists plugin_email_storico (
    id int auto_increment primary key,
    tabella varchar(50) not null,
    id_doc int not null,
    data_invio datetime not null,
    destinatari text,
    oggetto text,
    key tabella_id_doc (tabella, id_doc)
)
