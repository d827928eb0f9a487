// Stand-in for the platform's directives client: finds directives by name.
package com.ralnoro.svcs.directives.client;

import java.util.List;

public interface DirectiveServiceInterface {

    /** The directives of that name; none when there is none. */
    List<Directive> find(String name);
}
