/*
 * Stores a BASIC credential built from a JSON request of name, description, username and password,
 * then reads it back by id through CredentialHandler, which finds the handler from the
 * credential's stored type. It prints the credential's name, its JSON with the password hidden and
 * its authorization token, and finally deletes it. The database must be open before the type row
 * is read.
 */
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.handler.types.BasicCredentialHandler;
import com.calvodex.ads.fw.common.db.DBHandler;

import org.json.JSONObject;

/**
 * A caller's program: stores a BASIC credential, reads it back through CredentialHandler, prints
 * it and deletes it.
 */
public class BasicCredentialExample {

    public static void main(String[] args) throws Exception {
        DBHandler.getPersistenceObject();
        BaseCredentialHandler handler = BasicCredentialHandler.getInstance(new CredentialType("BASIC"));

        JSONObject request = new JSONObject()
                .put("AUTH_CREDENTIAL_NAME", "mail-server")
                .put("DESCRIPTION", "Account of the mail server")
                .put("USERNAME", "mailer")
                .put("PASSWORD", "s3cret");
        // -1L means there is no existing base row, so a new one is created; the returned id is
        // that row's AUTH_CREDENTIAL_ID.
        Long id = handler.createNewCredentialEntry(request, -1L);

        BaseCredential credential = CredentialHandler.getCredential(id);
        System.out.println("Stored credential " + id + " named " + credential.getAuthCredName());
        System.out.println("credentialJson (hidden): " + credential.credentialJson(true));
        System.out.println("authorization token: " + credential.getAuthorizationToken());
        System.out.println("deleted: " + handler.deleteCredential(id));
    }
}
