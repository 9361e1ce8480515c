package eldalor;

import org.apache.commons.lang.StringUtils;

/**
 * An e-mail address with an optional display name. Equal by value, since lists of addresses are
 * used as map keys.
 */
public class EmailAddress {

    private final String nome;
    private final String email;

    public EmailAddress(String nome, String email) {
        // Both fields are never null, so equals and hashCode need no null checks.
        this.nome = StringUtils.trimToEmpty(nome);
        this.email = StringUtils.trimToEmpty(email);
    }

    /**
     * Reads "a@b.it" or "Nome <a@b.it>". It never throws: the preview parses its fields at every
     * keystroke, so half-typed text gives a half-typed address.
     */
    public static EmailAddress parse(String text) {
        String s = StringUtils.trimToEmpty(text);
        // The last '<' wins. "Nuovo <nuovo@" gives nome "Nuovo" and email "nuovo@", since a
        // missing '>' keeps the whole tail.
        int lt = s.lastIndexOf('<');
        if (lt < 0) {
            return new EmailAddress("", s);
        }
        String nome = StringUtils.strip(s.substring(0, lt).trim(), "\"");
        return new EmailAddress(nome, StringUtils.substringBefore(s.substring(lt + 1), ">"));
    }

    public String getNome() {
        return nome;
    }

    public String getEmail() {
        return email;
    }

    public String toStringFull() {
        return StringUtils.isBlank(nome) ? email : nome + " <" + email + ">";
    }

    @Override
    public String toString() {
        return toStringFull();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EmailAddress && nome.equals(((EmailAddress) o).nome) && email.equals(((EmailAddress) o).email);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal addresses, and lists of them, hash
        // alike as map keys.
        return 31 * nome.hashCode() + email.hashCode();
    }
}
