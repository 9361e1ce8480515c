/*
 * Shows a preview of a batch of emails: a table lists one row per email, with subject, recipients
 * and attachments, and the panel below shows the selected email's sender, recipients, subject,
 * body and attachments for editing. load fills the table from the list it is given and installs
 * the selection listener that copies the chosen Email into the fields. Document listeners then
 * write each edit straight back into that same Email object and, for subject and To, into its
 * table cell, guarded by two loading flags. Attachments are opened, added or removed through the
 * list's popup menu, and the Email, the list and the table cell change together. Invia sends the
 * emails in order on a background worker, archiving each after it is sent, and stops at the first
 * failure.
 */
package eldalor;

import gestioneFatture.Db;
import gestioneFatture.JDialogWait;
import gestioneFatture.Util;
import gestioneFatture.main;

import invoicexplugininvoicex.allegati.AllegatiUtil;

import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;
import it.tnx.invoicex.InvoicexUtil;
import it.tnx.proto.LockableCircularBusyPainterUI;

import java.awt.Component;
import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.jxlayer_old.JXLayer;
import org.jdesktop.swingworker.SwingWorker;

/**
 * The dialog edits the Email objects it is given in place; nothing is copied, so the caller's list
 * sees every change, even after Annulla.
 */
public class JDialogAnteprimaEmail extends javax.swing.JDialog {

    /**
     * Set by load; row i of the table is element i of this list, and every handler finds the
     * current Email by the table's selected row.
     */
    private List<Email> email_da_inviare;
    /**
     * Holds the selected email's attachments: File objects for local documents, followed by name
     * values for attachments stored in the database.
     */
    DefaultListModel listModel;
    /**
     * True while load builds the table; it blocks aggiorna, skips the HTML fetch in the selection
     * listener and lets Invia send without fetching HTML.
     */
    private boolean loading;
    /**
     * True while caricaEmail fills the fields, so the document events fired by its setText calls
     * are not written back into the Email.
     */
    private boolean loading_email;
    Main2 mainEmail;
    String mittenteNome = Main2.getMittenteNome();
    String mittenteEmail = Main2.getMittenteEmail();
    Integer old_sel_row = 0;
    /**
     * Stays null unless the HTML editor panel was built; every HTML-specific branch tests it.
     */
    JPanelBodyHtml htmlCorpo = null;
    /**
     * Wraps the content only when htmlCorpo exists; locked in the constructor and unlocked by
     * init.
     */
    public LockableCircularBusyPainterUI lockableUI = new LockableCircularBusyPainterUI();

    /**
     * Creates new form JDialogAnteprimaEmail
     */
    public JDialogAnteprimaEmail(java.awt.Frame parent, boolean modal, Main2 mainEmail) {
        super(parent, modal);
        this.mainEmail = mainEmail;

        // Must come first: everything below configures components that initComponents creates.
        initComponents();
        System.out.println("SwingUtilities.isEventDispatchThread():" + SwingUtilities.isEventDispatchThread());

        // The HTML editor is tried only for HTML emails and only when the personal setting
        // "nohtmleditor" is absent.
        if (mainEmail.isHtml()) {
            if (!main.getPersonalContain("nohtmleditor")) {
                try {
                    // Reading the JavaFX runtime version throws an Error when JavaFX is not on the
                    // classpath; the Throwable catch below absorbs it, leaving htmlCorpo null and
                    // the plain text area in use.
                    String javafxverpluginemail = com.sun.javafx.runtime.VersionInfo.getRuntimeVersion();
                    System.out.println("javafxverpluginemail = " + javafxverpluginemail);

                    // Puts the editor in the text area's scroll pane's place within panEmail's
                    // GroupLayout, so it keeps the same position and constraints.
                    htmlCorpo = new JPanelBodyHtml();
                    ((org.jdesktop.layout.GroupLayout) panEmail.getLayout()).replace(scrollCorpo, htmlCorpo);
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
        }

        // The busy overlay only matters while the HTML editor loads, so with plain text the panel
        // is added as it is.
        if (htmlCorpo != null) {
            JXLayer<JComponent> l = new JXLayer<JComponent>(tutto, lockableUI);
            // Locked so the user cannot edit before the editor is ready; init releases it.
            lockableUI.setLocked(true);

            this.add(l);
        } else {
            this.add(tutto);
        }

        // Four extra pixels per row.
        tab.setRowHeight(tab.getRowHeight() + 4);

        listModel = new DefaultListModel();
        lisAllegati.setModel(listModel);
        // The Destinatari cell holds the email's To list, and the renderer joins its elements'
        // string forms with ";"; two addresses a and b show as "a;b".
        tab.getColumn("Destinatari").setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            protected void setValue(Object value) {
                super.setValue(StringUtils.join((List<String>) value, ";"));
            }
        });

        // The Allegati cell holds the mixed list built in load: Files show only their file name,
        // other entries go through cu.s.
        tab.getColumn("Allegati").setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            protected void setValue(Object value) {
                if (value == null) {
                    super.setValue("");
                }
                if (value instanceof List) {
                    List list = ((List) value);
                    String ret = "";
                    for (Object o : list) {

                        if (o instanceof File) {
                            ret += ((File) o).getName();
                        } else {
                            ret += cu.s(o);
                        }
                        // Every entry gets a trailing ";" and chop then drops the last character:
                        // a File /tmp/a.pdf and "b.xml" give "a.pdf;b.xml;" and then
                        // "a.pdf;b.xml". An empty list stays "".
                        ret += ";";
                    }
                    ret = StringUtils.chop(ret);
                    super.setValue(ret);
                } else {
                    super.setValue(value.toString());
                }
            }

        });
        // Shows each attachment by file name with an icon chosen from its extension.
        lisAllegati.setCellRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel lab = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // The renderer label is reused for every cell, so the previous cell's icon is
                // cleared first.
                lab.setIcon(null);
                String nomefile = "";
                if (value instanceof File) {
                    nomefile = ((File) value).getName();
                    lab.setText(nomefile);
                } else {
                    nomefile = cu.s(value);
                    lab.setText(nomefile);
                }

                //icona file
                try {
                    // The extension is the text after the last dot, lower-cased: "report.PDF"
                    // looks up pdf.png. A name with no dot gives "". When no icon exists,
                    // getResource returns null, the ImageIcon constructor throws, and the empty
                    // catch leaves the label without an icon.
                    String tipo = StringUtils.substringAfterLast(nomefile, ".");
                    ImageIcon icon = new ImageIcon(getClass().getResource("/res/icons/Free-file-icons-master/16px/" + tipo.toLowerCase() + ".png"));
                    lab.setIcon(icon);
                } catch (Exception e) {
                }
                return lab;
            }

        });
        // Each field's document changes are routed to aggiorna together with the key that tells it
        // which Email property to update.
        addAggiorna(texOggetto, "oggetto");
        addAggiorna(texCorpo, "corpo");
        addAggiorna(texMittente, "mittente");
        addAggiorna(texDest, "destinatari");
        addAggiorna(texDestCc, "destinatari_cc");
        addAggiorna(texDestCcn, "destinatari_ccn");
    }

    /**
     * Copies one field into the Email of the selected row, but only when neither loading flag is
     * set, so text written programmatically is not echoed back. Subject and To also update their
     * table cells so the list above tracks the edit. Cc, Ccn, sender and body change only the
     * Email.
     */
    private void aggiorna(JTextComponent comp, String campo) {
        if (loading == false && loading_email == false) {
            int row = tab.getSelectedRow();
            Email email = email_da_inviare.get(row);
            if (campo.equals("oggetto")) {
                tab.setValueAt(comp.getText(), row, tab.getColumnModel().getColumnIndex("Oggetto"));
                email.setOggetto(comp.getText());
            } else if (campo.equals("corpo")) {
                // Only the plain text area reaches here; with the HTML editor, its content travels
                // through htmlCorpo instead.
                email.setCorpo(comp.getText());
            } else if (campo.equals("mittente")) {
                // The whole sender field is parsed as one address, unlike the recipient fields,
                // which are split on ";".
                email.setMittente(EmailAddress.parse(comp.getText()));
            } else if (campo.equals("destinatari")) {
                List<EmailAddress> list = getListEmail(comp.getText());
                email.setTo(list);
                tab.setValueAt(list, row, tab.getColumnModel().getColumnIndex("Destinatari"));
            } else if (campo.equals("destinatari_cc")) {
                List<EmailAddress> list = getListEmail(comp.getText());
                email.setCc(list);
            } else if (campo.equals("destinatari_ccn")) {
                List<EmailAddress> list = getListEmail(comp.getText());
                email.setCcn(list);
            }

        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        popupAllegati = new javax.swing.JPopupMenu();
        popMenuApri = new javax.swing.JMenuItem();
        popMenuAdd = new javax.swing.JMenuItem();
        popMenuDel = new javax.swing.JMenuItem();
        tutto = new javax.swing.JPanel();
        jSplitPane1 = new javax.swing.JSplitPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        // Cells are read-only; all editing happens in the fields below the table.
        tab = new javax.swing.JTable(){
            public boolean isCellEditable(int row, int column){
                return false;
            }
        };
        panEmail = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        texMittente = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        texDest = new javax.swing.JTextField();
        texDestCc = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        texDestCcn = new javax.swing.JTextField();
        jScrollPane3 = new javax.swing.JScrollPane();
        lisAllegati = new javax.swing.JList<>();
        texOggetto = new javax.swing.JTextField();
        scrollCorpo = new javax.swing.JScrollPane();
        texCorpo = new javax.swing.JTextArea();
        jLabel7 = new javax.swing.JLabel();
        butInvia = new javax.swing.JButton();
        butAnnulla = new javax.swing.JButton();

        popMenuApri.setIcon(Main2.mygetIcon("cartella"));
        popMenuApri.setText("Apri");
        popMenuApri.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                popMenuApriActionPerformed(evt);
            }
        });
        popupAllegati.add(popMenuApri);

        popMenuAdd.setIcon(Main2.mygetIcon("Attach"));
        popMenuAdd.setText("Aggiungi");
        popMenuAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                popMenuAddActionPerformed(evt);
            }
        });
        popupAllegati.add(popMenuAdd);

        popMenuDel.setIcon(Main2.mygetIcon("delete"));
        popMenuDel.setText("Elimina");
        popMenuDel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                popMenuDelActionPerformed(evt);
            }
        });
        popupAllegati.add(popMenuDel);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jSplitPane1.setBorder(null);
        jSplitPane1.setDividerLocation(120);
        jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

        jScrollPane1.setBorder(null);

        // The column names are looked up by name in the constructor, aggiorna and the attachment
        // handlers, so renaming a column here breaks those lookups.
        tab.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Oggetto", "Destinatari", "Allegati"
            }
        ));
        jScrollPane1.setViewportView(tab);
        if (tab.getColumnModel().getColumnCount() > 0) {
            tab.getColumnModel().getColumn(0).setPreferredWidth(200);
            tab.getColumnModel().getColumn(1).setPreferredWidth(50);
            tab.getColumnModel().getColumn(2).setPreferredWidth(50);
        }

        jSplitPane1.setTopComponent(jScrollPane1);

        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel1.setText("Mittente");

        jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel2.setText("Destinatari");

        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel3.setText("Destinatari cc");

        jLabel4.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel4.setText("Destinatari ccn");

        texDest.setToolTipText("Utilizza il punto e virgola (;) per separare più indirizzi");

        texDestCc.setToolTipText("Utilizza il punto e virgola (;) per separare più indirizzi");

        jLabel5.setText("Oggetto");

        jLabel6.setText("Corpo");

        texDestCcn.setToolTipText("Utilizza il punto e virgola (;) per separare più indirizzi");

        // Double clicks open an attachment. Both press and release are checked for the popup
        // trigger because platforms differ on which of the two events triggers it.
        lisAllegati.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lisAllegatiMouseClicked(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lisAllegatiMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                lisAllegatiMouseReleased(evt);
            }
        });
        jScrollPane3.setViewportView(lisAllegati);

        texCorpo.setColumns(20);
        texCorpo.setRows(5);
        scrollCorpo.setViewportView(texCorpo);

        org.jdesktop.layout.GroupLayout panEmailLayout = new org.jdesktop.layout.GroupLayout(panEmail);
        panEmail.setLayout(panEmailLayout);
        panEmailLayout.setHorizontalGroup(
            panEmailLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(panEmailLayout.createSequentialGroup()
                .addContainerGap()
                .add(panEmailLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(panEmailLayout.createSequentialGroup()
                        .add(panEmailLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jLabel1)
                            .add(jLabel3)
                            .add(jLabel2))
                        .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(panEmailLayout.createSequentialGroup()
                        .add(panEmailLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(jLabel5)
                            .add(jLabel4)
                            .add(jLabel6))
                        .add(4, 4, 4)
                        .add(panEmailLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(panEmailLayout.createSequentialGroup()
                                .add(panEmailLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(texDestCcn, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 413, Short.MAX_VALUE)
                                    .add(texOggetto)
                                    .add(texDestCc)
                                    .add(texDest)
                                    .add(texMittente))
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(jScrollPane3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(scrollCorpo)))))
        );

        // Gives the four recipient and sender labels the same width so the fields line up.
        panEmailLayout.linkSize(new java.awt.Component[] {jLabel1, jLabel2, jLabel3, jLabel4}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        panEmailLayout.setVerticalGroup(
            panEmailLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(panEmailLayout.createSequentialGroup()
                .add(4, 4, 4)
                .add(panEmailLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(panEmailLayout.createSequentialGroup()
                        .add(panEmailLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jLabel1)
                            .add(texMittente, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .add(2, 2, 2)
                        .add(panEmailLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jLabel2)
                            .add(texDest, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .add(2, 2, 2)
                        .add(panEmailLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jLabel3)
                            .add(texDestCc, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .add(2, 2, 2)
                        .add(panEmailLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jLabel4)
                            .add(texDestCcn, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .add(2, 2, 2)
                        .add(panEmailLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jLabel5)
                            .add(texOggetto, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                    .add(jScrollPane3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 108, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(2, 2, 2)
                .add(panEmailLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(panEmailLayout.createSequentialGroup()
                        .add(jLabel6)
                        .addContainerGap(243, Short.MAX_VALUE))
                    .add(scrollCorpo)))
        );

        jSplitPane1.setRightComponent(panEmail);

        jLabel7.setText("Anteprima email da inviare");

        butInvia.setIcon(Main2.mygetIcon("email"));
        butInvia.setText("Invia");
        butInvia.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butInviaActionPerformed(evt);
            }
        });

        butAnnulla.setIcon(Main2.mygetIcon("annulla"));
        butAnnulla.setText("Annulla");
        butAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butAnnullaActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout tuttoLayout = new org.jdesktop.layout.GroupLayout(tutto);
        tutto.setLayout(tuttoLayout);
        tuttoLayout.setHorizontalGroup(
            tuttoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, tuttoLayout.createSequentialGroup()
                .addContainerGap()
                .add(tuttoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(jSplitPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 762, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, tuttoLayout.createSequentialGroup()
                        .add(jLabel7)
                        .add(0, 0, Short.MAX_VALUE))
                    .add(tuttoLayout.createSequentialGroup()
                        .add(0, 0, Short.MAX_VALUE)
                        .add(butAnnulla)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(butInvia)))
                .addContainerGap())
        );
        tuttoLayout.setVerticalGroup(
            tuttoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(tuttoLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel7)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jSplitPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 496, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(tuttoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(butInvia)
                    .add(butAnnulla))
                .addContainerGap())
        );

        // The constructor later adds either tutto again or the busy layer around it to the content
        // pane.
        getContentPane().add(tutto, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void butAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_butAnnullaActionPerformed
        // Closes without sending; edits already written into the Email objects remain in the
        // caller's list.
        dispose();
    }//GEN-LAST:event_butAnnullaActionPerformed

    private void butInviaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_butInviaActionPerformed
        // Blocks further input while sending; done re-enables the dialog.
        setEnabled(false);

        // Builds the wait dialog and the worker. It runs directly, or is handed to the HTML editor
        // so that the body is fetched first.
        Runnable runlater = new Runnable() {
            @Override
            public void run() {
                final JDialogWait dialog = new JDialogWait(main.getPadreFrame(), false);
                dialog.labStato.setText("Invio mail in corso");
                dialog.setLocationRelativeTo(null);
                // Moves the wait dialog 100 pixels above the screen centre.
                dialog.setLocation(dialog.getLocation().x, dialog.getLocation().y - 100);
                dialog.setVisible(true);
                // doInBackground runs off the event thread, while process and done run on it, so
                // only the latter two touch Swing components.
                SwingWorker send = new SwingWorker() {

                    @Override
                    protected Object doInBackground() throws Exception {

                        // Each email publishes its 0-based index, which selects its row, then a
                        // 1-based progress text, because conta is incremented after the index is
                        // published: the third of five publishes 2, then "invio mail 3 di 5".
                        int conta = 0;
                        for (Email email : email_da_inviare) {
                            publish(conta++);
                            publish("invio mail " + (conta) + " di " + email_da_inviare.size());
                            try {
                                // An exception from sending or archiving is returned rather than
                                // thrown, which ends the loop: earlier emails are already sent and
                                // archived, and later ones are not sent.
                                mainEmail.sendEmail2send(email);
                                mainEmail.storicizzaMail2(email);
                            } catch (Exception e) {
                                return e;
                            }
                        }

                        // A null result is how done recognises that every email went out.
                        return null;
                    }

                    @Override
                    protected void process(List chunks) {
                        // Several published values can arrive in one batch. Strings update the
                        // label, and any other value is an index whose selection fires the table
                        // listener, loading that email into the fields.
                        for (Object o : chunks) {
                            if (o instanceof String) {
                                dialog.labStato.setText(cu.s(o));
                            } else {
                                tab.getSelectionModel().setSelectionInterval(cu.i(o), cu.i(o));
                            }
                        }
                    }

                    @Override
                    protected void done() {
                        dialog.setVisible(false);
                        setEnabled(true);
                        try {
                            // get returns what doInBackground returned; null means success, so the
                            // dialog closes, a confirmation is shown and the application's lists
                            // are refreshed.
                            if (get() == null) {
                                dispose();

                                SwingUtils.showInfoMessage(main.getPadreFrame(), "Invio completato");
                                InvoicexUtil.aggiornaElenchi();
                            } else {
                                Object risultato = get();
                                // When the returned exception wraps a cause, only the cause's
                                // message is shown in a plain error message; otherwise the whole
                                // exception is shown.
                                if (risultato instanceof Exception && ((Exception) risultato).getCause() != null) {
                                    Exception exc2 = (Exception) ((Exception) risultato).getCause();
                                    SwingUtils.showErrorMessage(JDialogAnteprimaEmail.this, "Errore nell'invio della mail:\n" + exc2.getMessage(), true);
                                } else {
                                    SwingUtils.showExceptionMessage(main.getPadreFrame(), (Exception) risultato);
                                }
                            }
                        } catch (Exception e) {
                            // Reached when get itself throws, such as for an exception that
                            // doInBackground let escape.
                            SwingUtils.showExceptionMessage(main.getPadreFrame(), e);
                        }
                    }

                };
                send.execute();
            }

        };

        // While loading, or with no HTML editor, there is nothing to fetch. Otherwise runlater is
        // referenced only by getHtmlContent, so sending starts only if that call runs it.
        if (loading || htmlCorpo == null) {
            runlater.run();
        } else {
            try {
                htmlCorpo.getHtmlContent(runlater);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }//GEN-LAST:event_butInviaActionPerformed

    private void lisAllegatiMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lisAllegatiMouseClicked
        // Any click count of two or more opens the selected attachment.
        if (evt.getClickCount() >= 2) {
            apriAllegato();
        }
    }//GEN-LAST:event_lisAllegatiMouseClicked

    private void popMenuAddActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_popMenuAddActionPerformed
        // The chooser opens in the directory last used for an email attachment; with no saved
        // value, the key's default of null gives the chooser's default directory.
        String path = main.prefs.get("impostazioni_path_chooser_allegato_email", null);
        javax.swing.JFileChooser dlgChoose = new javax.swing.JFileChooser(path);
        // The dialog's return value is not checked; cancelling leaves the new chooser's selected
        // file null, which the test below catches.
        dlgChoose.showOpenDialog(main.getPadreFrame());

        File retfile = dlgChoose.getSelectedFile();
        System.out.println("retfile = " + retfile);
        if (retfile != null) {
            // Remembers the chosen file's directory for the next time.
            main.prefs.put("impostazioni_path_chooser_allegato_email", retfile.getParent());

            int row = tab.getSelectedRow();
            // The file goes into the email's attachment list, the visible list and the table cell,
            // so the three stay in step.
            Email email = email_da_inviare.get(row);
            // The File goes after any existing documents in the Email, but at the end of the
            // visible list, which may already contain stored attachment names.
            email.getDocumenti_da_allegare().add(retfile);
            listModel.addElement(retfile);
            // The table cell holds the same list object built in load; it is changed in place and
            // set back so the table repaints the row.
            List allegati = (List) tab.getValueAt(row, tab.getColumnModel().getColumnIndex("Allegati"));
            allegati.add(retfile);
            tab.setValueAt(allegati, row, tab.getColumnModel().getColumnIndex("Allegati"));
        }
    }//GEN-LAST:event_popMenuAddActionPerformed

    private void popMenuApriActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_popMenuApriActionPerformed
        apriAllegato();
    }//GEN-LAST:event_popMenuApriActionPerformed

    private void popMenuDelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_popMenuDelActionPerformed
        // Removal needs a selected attachment and a yes to the confirmation.
        if (lisAllegati.getSelectedValue() != null && SwingUtils.showYesNoMessage(this, "Sicuro di togliere l'allegato ?")) {
            int row = tab.getSelectedRow();
            Email email = email_da_inviare.get(row);
            Object filetodel = lisAllegati.getSelectedValue();
            // Files come from the documents list; any other value is a stored attachment's name.
            if (filetodel instanceof File) {
                email.getDocumenti_da_allegare().remove(filetodel);
            } else {
                // Names and ids are parallel lists, so the name's position is the id's position
                // too: with names [a, b] and ids [10, 11], removing "b" uses index 1 and leaves
                // [a] and [10].
                int id = email.getAllegatiNomiFile().indexOf(filetodel);
                // id is an int, so this is List.remove(int), which removes by position rather than
                // by value.
                email.getAllegatiId().remove(id);
                email.getAllegatiNomiFile().remove(id);
            }
            // The list already holds this same object, so the set changes nothing in its contents.
            email_da_inviare.set(row, email);
            listModel.removeElement(filetodel);
            List allegati = (List) tab.getValueAt(row, tab.getColumnModel().getColumnIndex("Allegati"));
            // The cell's list is changed in place, then set back so the row repaints without the
            // attachment.
            allegati.remove(filetodel);
            tab.setValueAt(allegati, row, tab.getColumnModel().getColumnIndex("Allegati"));

        }
    }//GEN-LAST:event_popMenuDelActionPerformed

    private void lisAllegatiMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lisAllegatiMousePressed
        // Some platforms trigger the popup on press.
        if (evt.isPopupTrigger()) {
            popupAllegati.show(lisAllegati, evt.getX(), evt.getY());
        }
    }//GEN-LAST:event_lisAllegatiMousePressed

    private void lisAllegatiMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lisAllegatiMouseReleased
        // Others trigger it on release, so both handlers test it.
        if (evt.isPopupTrigger()) {
            popupAllegati.show(lisAllegati, evt.getX(), evt.getY());
        }
    }//GEN-LAST:event_lisAllegatiMouseReleased

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton butAnnulla;
    private javax.swing.JButton butInvia;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JList lisAllegati;
    private javax.swing.JPanel panEmail;
    private javax.swing.JMenuItem popMenuAdd;
    private javax.swing.JMenuItem popMenuApri;
    private javax.swing.JMenuItem popMenuDel;
    private javax.swing.JPopupMenu popupAllegati;
    private javax.swing.JScrollPane scrollCorpo;
    private javax.swing.JTable tab;
    private javax.swing.JTextArea texCorpo;
    private javax.swing.JTextField texDest;
    private javax.swing.JTextField texDestCc;
    private javax.swing.JTextField texDestCcn;
    private javax.swing.JTextField texMittente;
    private javax.swing.JTextField texOggetto;
    private javax.swing.JPanel tutto;
    // End of variables declaration//GEN-END:variables

    void load(List<Email> email_da_inviare) {
        // Stays true until the end, so the first selection below fills the fields without fetching
        // HTML or writing anything back.
        loading = true;

        this.email_da_inviare = email_da_inviare;

        DefaultTableModel modelEmail = (DefaultTableModel) tab.getModel();
        // Rows are added in list order, which keeps the table row and list index aligned.
        for (Email email : email_da_inviare) {
            Vector row = new Vector();
            row.add(email.getOggetto());
            row.add(email.getTo());
            // Documents come first, then stored names, the same order caricaEmail uses for the
            // attachment list.
            List allegati = new ArrayList();
            if (email.getDocumenti_da_allegare() != null) {
                allegati.addAll(email.getDocumenti_da_allegare());
            }
            if (email.getAllegatiNomiFile() != null) {
                allegati.addAll(email.getAllegatiNomiFile());
            }
            row.add(allegati);
            modelEmail.addRow(row);
        }
        // The button label changes when more than one email will be sent.
        if (modelEmail.getRowCount() > 1) {
            butInvia.setText("Invia tutte");
        }
        tab.setModel(modelEmail);

        // Each call to load adds one more listener to the selection model.
        tab.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Events fired while the selection is still moving are skipped; only the final one
                // loads an email.
                if (!e.getValueIsAdjusting()) {
                    if (tab.getRowCount() > 0) {
                        // Outside load, the HTML editor is asked for its content before
                        // caricaEmail puts the newly selected email's body into it.
                        if (!loading) {
                            try {
                                if (htmlCorpo != null) {
                                    htmlCorpo.getHtmlContent();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }

                        // The row selected now picks the Email from the list, since table rows and
                        // list elements share indexes.
                        caricaEmail(email_da_inviare.get(tab.getSelectedRow()));
                        old_sel_row = tab.getSelectedRow();
                    }
                }
            }

            // Copies every field of the Email into the form, with loading_email set so the
            // document listeners ignore the resulting events.
            private void caricaEmail(Email email) {
                loading_email = true;
                System.out.println("carico email:" + email);
                texMittente.setText(email.getMittente().toStringFull());
                // Moves the caret to the start so long values show their beginning.
                texMittente.setCaretPosition(0);
                String dest = getEmailDest(email.getTo());
                texDest.setText(dest);
                texDest.setCaretPosition(0);
                dest = getEmailDest(email.getCc());
                texDestCc.setText(dest);
                texDestCc.setCaretPosition(0);
                dest = getEmailDest(email.getCcn());
                texDestCcn.setText(dest);
                texDestCcn.setCaretPosition(0);

                texOggetto.setText(email.getOggetto());
                texOggetto.setCaretPosition(0);

                // The plain area is always filled. With the HTML editor it is no longer shown, and
                // the editor also receives the body and the Email itself.
                texCorpo.setText(email.getCorpo());
                if (htmlCorpo != null) {
                    htmlCorpo.setHtmlContent(email.getCorpo());
                    htmlCorpo.setEmail(email);
                }
                // Rebuilt from scratch for each email, in the same order as the table cell:
                // documents, then names.
                listModel.clear();

                if (email.getDocumenti_da_allegare() != null) {
                    for (Object allegato : email.getDocumenti_da_allegare()) {
                        listModel.addElement(allegato);
                    }
                }
                if (email.getAllegatiNomiFile() != null) {
                    for (Object allegato : email.getAllegatiNomiFile()) {
                        listModel.addElement(allegato);
                    }
                }
                loading_email = false;
            }

            // Turns an address list back into field text, as "name <address>" or just the address
            // when the name is blank, joined by ";". A list holding N with A, then B with a blank
            // name, gives "N <A>;B". A null list gives "".
            private String getEmailDest(List<EmailAddress> to) {
                String ret = "";
                if (to == null) {
                    return ret;
                }
                for (EmailAddress addr : to) {
                    if (StringUtils.isBlank(addr.getNome())) {
                        ret += addr.getEmail();
                    } else {
                        ret += addr.getNome() + " <" + addr.getEmail() + ">";
                    }

                    ret += ";";
                }
                // chop drops the trailing ";" added after the last address.
                ret = StringUtils.chop(ret);
                return ret;
            }
        });

        // Selecting row 0 fires the listener, so the first email appears in the fields. With no
        // emails the row count is 0 and the listener loads nothing.
        tab.getSelectionModel().setSelectionInterval(0, 0);

        loading = false;
    }

    /**
     * All three document callbacks route to aggiorna, so insertions, removals and attribute
     * changes each update the Email.
     */
    private void addAggiorna(final JTextComponent texcomp, final String campo) {
        texcomp.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                aggiorna(texcomp, campo);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                aggiorna(texcomp, campo);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                aggiorna(texcomp, campo);
            }

        });
    }

    /**
     * StringUtils.split drops empty tokens, so "a;;b;" gives two entries. Tokens are not trimmed,
     * so "a; b" passes " b" to EmailAddress.parse.
     */
    private List<EmailAddress> getListEmail(String text) {
        String strings[] = StringUtils.split(text, ";");
        List<EmailAddress> list = new ArrayList<EmailAddress>();
        for (String s : strings) {
            EmailAddress addr = EmailAddress.parse(s);

            list.add(addr);
        }
        return list;
    }

    /**
     * Waits for the HTML editor by polling isReady up to 20 times at 500 ms intervals, about ten
     * seconds, and unlocks the overlay on the event thread whether or not it became ready. Because
     * it sleeps the calling thread, calling it on the event thread would freeze the dialog for
     * that time. Without an editor it returns at once.
     */
    void init() throws Exception {
        if (htmlCorpo == null) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            if (htmlCorpo.isReady()) {
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        lockableUI.setLocked(false);
                    }
                });
                return;
            }
            Thread.sleep(500);
        }
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                lockableUI.setLocked(false);
            }
        });
        // Reached after all 20 checks fail; the overlay has already been queued for unlocking so
        // the dialog stays usable.
        throw new Exception("Impossibile caricare l'editor html");
    }

    /**
     * A File opens from its own path. A stored attachment is matched by name to its id, its md5
     * and type are read from the files table, and AllegatiUtil.getFileTemp produces a temporary
     * file named "email_att_<md5>.<type>" to open.
     */
    private void apriAllegato() {
        System.out.println(lisAllegati.getSelectedValue());
        if (lisAllegati.getSelectedValue() instanceof File) {
            Util.start(((File) lisAllegati.getSelectedValue()).getAbsolutePath());
        } else {
            // Shows the wait cursor; both the success path and the catch restore it.
            SwingUtils.mouse_wait(this);
            String file = cu.s(lisAllegati.getSelectedValue());
            Email email = email_da_inviare.get(tab.getSelectedRow());
            // When no name matches, idfile is null, the query ends in "id = null" and matches no
            // row; next then returns false, getString throws, and the catch shows the exception.
            Integer idfile = getIdAllegato(file, email);
            String sql = "select * from files where id = " + idfile;
            System.out.println("sql = " + sql);

            ResultSet r = null;
            try {
                r = it.tnx.commons.DbUtils.tryOpenResultSet(Db.getConn(), sql);
                r.next();
                String md5 = r.getString("md5");
                String type = r.getString("type");
                // The result set is closed before the file is fetched, so it is not held open
                // during that step.
                it.tnx.commons.DbUtils.close(r);

                File ftemp = AllegatiUtil.getFileTemp(idfile, "email_att_" + md5 + "." + type);

                SwingUtils.mouse_def(this);
                if (ftemp != null) {
                    Util.start(ftemp.getAbsolutePath());
                } else {
                    SwingUtils.showErrorMessage(this, "Impossibile recuperare l'allegato");
                }
            } catch (Exception e) {
                SwingUtils.mouse_def(this);
                // Closes here as well, because an exception may occur before the close above runs.
                if (r != null) {
                    it.tnx.commons.DbUtils.close(r);
                }
                SwingUtils.showExceptionMessage(this, e);
            }

        }
    }

    /**
     * Searches the parallel name and id lists and returns the id at the first position whose name
     * equals file; duplicate names resolve to the first match, and null means no match.
     */
    private Integer getIdAllegato(String file, Email email) {
        for (int i = 0; i < email.getAllegatiId().size(); i++) {
            if (cu.s(email.getAllegatiNomiFile().get(i)).equals(file)) {
                return email.getAllegatiId().get(i);
            }
        }
        return null;
    }

}
