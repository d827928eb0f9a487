// Stand-in for the risk computing server's REST API: answers each request with the JSON file of its path in a folder of this machine (given by the start); it computes nothing.
package com.ralnoro.analytics.riskhp.mid;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * GET / answers the entry point link "cubes". Any request for /a/b answers the content of the file
 * a/b.json of the folder (the resources the risk server would hold: cube folders, cube details,
 * risk factors...); /cubes without a file is an empty collection; anything else is not found.
 */
@Controller
public class LocalRiskServer {

    private final File folder;

    public LocalRiskServer(String folder) {
        this.folder = new File(folder);
    }

    @RequestMapping("/**")
    public ResponseEntity<String> answer(HttpServletRequest request) throws IOException {
        String path = request.getPathInfo() != null ? request.getPathInfo() : request.getServletPath();
        path = path.replaceAll("/+$", "");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (path.isEmpty()) {
            String url = request.getRequestURL().toString().replaceAll("/+$", "");
            return new ResponseEntity<String>("{\"links\":[{\"method\":\"GET\",\"rel\":\"cubes\",\"uri\":\"/cubes\",\"href\":\""
                + url + "/cubes\",\"type\":\"application/vnd.sas.collection+json\"}]}", headers, HttpStatus.OK);
        }
        File file = new File(folder, path.substring(1) + ".json");
        if (!path.contains("..") && file.isFile()) {
            return new ResponseEntity<String>(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), headers, HttpStatus.OK);
        }
        if (path.equals("/cubes")) {
            return new ResponseEntity<String>("{\"name\":\"cubes\",\"start\":0,\"count\":0,\"items\":[],\"links\":[]}", headers, HttpStatus.OK);
        }
        return new ResponseEntity<String>("{\"httpStatusCode\":404,\"errorCode\":0,\"message\":\"The risk server holds no "
            + path.replace("\"", "") + "\"}", headers, HttpStatus.NOT_FOUND);
    }
}
