/**
* Authenticates one user against the service at the URL given and prints the exchange.
*
* Usage: AuthenticateExample URL USER PASSWORD
*/
import edu.harvard.med.cbmi.auth.ecommons.EcommonsAuthenticationClient;

public class AuthenticateExample {

	public static void main(String[] args) {
		EcommonsAuthenticationClient client = new EcommonsAuthenticationClient(null, null);
		client.setUrl(args[0]);
		boolean authenticated = client.authenticate(args[1], args[2]);

		System.out.println("authenticated: " + authenticated);
		System.out.println("code: " + client.getResponseCode());
		System.out.println("category: " + client.getResponseCategory());
		System.out.println("message: " + client.getResponseMessage());
		System.out.println("request:");
		System.out.println(client.getRequestXml());
	}
}
