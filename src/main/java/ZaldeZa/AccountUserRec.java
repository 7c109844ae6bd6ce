/*
 * Plain record pairing a user name and user object with a remote address and a timeout.
 */
package ZaldeZa;

import SmartControlLibMain.SmartControlUserClass;

public class AccountUserRec {
	public  String  user_name="";
	public SmartControlUserClass userClass;
	public String remote_ip_addr;
	public long timeout;
}
