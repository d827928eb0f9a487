// Stand-in for the model risk management REST service (registry name "SASModelRiskManagement REST") that the model implementation imports modeling systems from: its model usages, their attachments and the attachments' content are the files of a folder of this machine (given by the start).
package com.ralnoro.mrm.rest;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * GET / answers the entry point link "modelUsages". A model usage is the file
 * modelUsages/&lt;key&gt;.json of the folder (its custom fields, e.g. {"customFields":
 * {"x_mip_ms_name_str":"ms1", ...}}), answered with its key and its link "attachments"; its
 * attachments are the files of the folder modelUsages/&lt;key&gt;/, each with its link "content"
 * to the file's bytes. /modelUsages lists every model usage of the folder: the filter and limit
 * that the caller gives are not applied (the folder holds the usages a work group may import).
 */
@Controller
public class LocalModelRiskServer {

    private final File folder;
    private final ObjectMapper mapper = new ObjectMapper();

    public LocalModelRiskServer(String folder) {
        this.folder = new File(folder, "modelUsages");
    }

    @RequestMapping(value = "/", method = RequestMethod.GET)
    public ResponseEntity<String> root(HttpServletRequest request) throws IOException {
        return json(new Links(link(request, "modelUsages", "/modelUsages")));
    }

    @RequestMapping(value = "/modelUsages", method = RequestMethod.GET)
    public ResponseEntity<String> modelUsages(HttpServletRequest request) throws IOException {
        File[] files = folder.listFiles(f -> f.isFile() && f.getName().matches("\\d+\\.json"));
        List<ObjectNode> usages = new ArrayList<ObjectNode>();
        for (File file : sorted(files)) {
            usages.add(usage(request, Integer.parseInt(file.getName().replace(".json", ""))));
        }
        return json(new ResourceCollection<ObjectNode>(usages, 0, -1, usages.size(), new Links(), null, "modelUsages"));
    }

    @RequestMapping(value = "/modelUsages/{key}", method = RequestMethod.GET)
    public ResponseEntity<String> modelUsage(HttpServletRequest request, @PathVariable("key") int key) throws IOException {
        return new File(folder, key + ".json").isFile() ? json(usage(request, key)) : notFound("/modelUsages/" + key);
    }

    @RequestMapping(value = "/modelUsages/{key}/attachments", method = RequestMethod.GET)
    public ResponseEntity<String> attachments(HttpServletRequest request, @PathVariable("key") int key) throws IOException {
        if (!new File(folder, key + ".json").isFile()) {
            return notFound("/modelUsages/" + key);
        }
        File[] files = new File(folder, String.valueOf(key)).listFiles(File::isFile);
        List<Map<String, Object>> attachments = new ArrayList<Map<String, Object>>();
        for (File file : sorted(files)) {
            Map<String, Object> attachment = new LinkedHashMap<String, Object>();
            attachment.put("fileName", file.getName());
            attachment.put("links", Arrays.asList(
                link(request, "content", "/modelUsages/" + key + "/attachments/" + file.getName() + "/content")));
            attachments.add(attachment);
        }
        return json(new ResourceCollection<Map<String, Object>>(attachments, 0, -1, attachments.size(),
            new Links(), null, "attachments"));
    }

    @RequestMapping(value = "/modelUsages/{key}/attachments/{name}/content", method = RequestMethod.GET)
    public ResponseEntity<?> content(@PathVariable("key") int key, @PathVariable("name") String name) throws IOException {
        File file = new File(new File(folder, String.valueOf(key)), name);
        if (name.contains("..") || !file.isFile()) {
            return notFound("/modelUsages/" + key + "/attachments/" + name);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        return new ResponseEntity<byte[]>(Files.readAllBytes(file.toPath()), headers, HttpStatus.OK);
    }

    private ObjectNode usage(HttpServletRequest request, int key) throws IOException {
        ObjectNode usage = (ObjectNode) mapper.readTree(new File(folder, key + ".json"));
        usage.put("key", key);
        usage.put("links", mapper.valueToTree(Arrays.asList(link(request, "attachments", "/modelUsages/" + key + "/attachments"))));
        return usage;
    }

    private static File[] sorted(File[] files) {
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }

    private static Link link(HttpServletRequest request, String rel, String uri) {
        return new Link("GET", rel, uri, ServletUriComponentsBuilder.fromServletMapping(request).path(uri).build().toUriString());
    }

    private ResponseEntity<String> json(Object body) throws IOException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new ResponseEntity<String>(mapper.writeValueAsString(body), headers, HttpStatus.OK);
    }

    private static ResponseEntity<String> notFound(String path) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new ResponseEntity<String>("{\"httpStatusCode\":404,\"errorCode\":0,\"message\":\"The model risk management service holds no "
            + path.replace("\"", "") + "\"}", headers, HttpStatus.NOT_FOUND);
    }
}
