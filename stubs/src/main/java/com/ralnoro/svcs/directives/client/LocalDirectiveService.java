// Stand-in for the platform's directives service: the directives of the settings "directive.<name>=<owning component>".
package com.ralnoro.svcs.directives.client;

import java.util.ArrayList;
import java.util.List;

public class LocalDirectiveService implements DirectiveServiceInterface {

    @Override
    public List<Directive> find(String name) {
        List<Directive> found = new ArrayList<Directive>();
        String component = System.getProperty("directive." + name);
        if (component != null) {
            found.add(new Directive(name, component));
        }
        return found;
    }
}
