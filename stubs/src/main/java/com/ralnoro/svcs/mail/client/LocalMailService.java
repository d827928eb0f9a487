// Stand-in for the platform's mail service: keeps the messages it is given, in order, and logs them; it sends nothing.
package com.ralnoro.svcs.mail.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class LocalMailService implements MailServiceInterface {

    private static final Logger log = Logger.getLogger(LocalMailService.class.getName());

    private final List<Mail> sent = Collections.synchronizedList(new ArrayList<Mail>());

    @Override
    public void send(Mail mail) {
        sent.add(mail);
        log.info("Mail kept (not sent) to " + Arrays.toString(mail.getToAddresses()) + ": " + mail.getSubject());
    }

    /** The messages given so far. */
    public List<Mail> getSent() {
        return new ArrayList<Mail>(sent);
    }
}
