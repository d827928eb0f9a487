// Stand-in for the platform's metadata person (a user).
package com.ralnoro.services.information.metadata;

public interface PersonInterface extends IdentityInterface {

  java.util.List<EmailInterface> getEmails() throws java.rmi.RemoteException;
}
