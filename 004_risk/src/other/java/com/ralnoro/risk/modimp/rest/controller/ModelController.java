/*
 * Lists model form names at /models/modelForms. It takes them from ImplementationService and
 * returns them in a ResourceCollection whose items use the named-entity media types. Its static
 * initializer adds that path to RootController's links when the class is initialized.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modimp.rest.ImplementationRestURIConstants;
import com.ralnoro.risk.modimp.services.ImplementationService;
import com.ralnoro.risk.modinv.rest.RestURIConstants;
import com.ralnoro.risk.modinv.rest.reps.NamedEntityRep;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The class path /models joined with the method path /modelForms gives /models/modelForms, which
 * is the same value as ImplementationRestURIConstants.MODEL_FORMS that the root link advertises;
 * changing one means changing the other.
 */
@Controller
@RequestMapping(value = "/models")
public class ModelController {
    private static final String MODEL_FORMS_COLLECTION_NAME = "modelForms";

    /**
     * This field is not final, but only the constructor assigns it.
     */
    private ImplementationService implementationService;

    static {
        // add the links to this controller in the root resource
        RootController.addLink(HttpMethod.GET, MODEL_FORMS_COLLECTION_NAME, ImplementationRestURIConstants.MODEL_FORMS,
                "application/vnd.sas.collection");
    }

    @Autowired
    public ModelController(ImplementationService implementationService) {
        this.implementationService = implementationService;
    }

    /**
     * Gets a collection of model form names.
     *
     * @return the collection of model forms
     */
    @RequestMapping(value = "/modelForms", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE,
            "application/vnd.sas.collection+json" })
    public
    @ResponseBody
    ResponseEntity<ResourceCollection<NamedEntityRep>> getModelForms() {

        // The handler declares no checked exception, so it has no error handling of its own.
        List<NamedEntityRep> modelForms = implementationService.getModelForms();
        // Every form is returned in one page (0, -1, full size), with no collection links; unlike
        // the directory listings, no self link is added afterwards.
        ResourceCollection<NamedEntityRep> modelFormsCollection = new ResourceCollection<NamedEntityRep>(modelForms, 0, -1,
                modelForms.size(), null, RestURIConstants.NAMED_ENTITY_MEDIA_TYPES, MODEL_FORMS_COLLECTION_NAME);

        return new ResponseEntity<ResourceCollection<NamedEntityRep>>(modelFormsCollection, HttpStatus.OK);
    }

}
