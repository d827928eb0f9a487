package com.ralnoro.risk.scenariorepo.api;

import com.ralnoro.commons.rest.util.ResourceCollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;

@JsonDeserialize(using = ImportReport.Reader.class)
@JsonSerialize(using = ImportReport.Writer.class)
public class ImportReport {

    /**
     * The position order (adds, updates, impacts, histories) must match Reader and Writer, which
     * read and write by index.
     */
    public List<List<ScenarioDetails>> getReport() {
        return Arrays.asList(adds, updates, impacts, histories);
    }

    private List<ScenarioDetails> adds = new ArrayList<ScenarioDetails>();

    public List<ScenarioDetails> getNewScenarios() {
        return Collections.unmodifiableList(adds);
    }

    /**
     * Appends rather than replaces, unlike the impacts and histories setters, which clear first.
     */
    void setNewScenarios(List<ScenarioDetails> scenarios) {
        this.adds.addAll(scenarios);
    }

    /**
     * Used for reading the report of imported scenario sets
     * Add the given scenario to a list of new scenarios imported
     *
     * @param scenario added
     */
    public void addNewScenario(ScenarioDetails scenario) {
        adds.add(scenario);
    }

    private List<ScenarioDetails> updates = new ArrayList<ScenarioDetails>();

    public List<ScenarioDetails> getUpdatedScenarios() {
        return Collections.unmodifiableList(updates);
    }

    void setUpdatedScenarios(List<ScenarioDetails> scenarios) {
        this.updates.addAll(scenarios);
    }

    /**
     * Used for reading the report of imported scenario sets
     * Add the given scenario to the list of imported scenarios that were used to
     * update existing scenarios
     *
     * @param scenario added
     */
    public void addUpdatedScenario(ScenarioDetails scenario) {
        updates.add(scenario);
    }

    private List<ScenarioDetails> impacts = new ArrayList<ScenarioDetails>();

    public List<ScenarioDetails> getImpactedScenarios() {
        return Collections.unmodifiableList(impacts);
    }

    void setImpactedScenarios(List<ScenarioDetails> scenarios) {
        impacts.clear();
        impacts.addAll(scenarios);
    }

    /**
     * Used for reading the report of imported scenario sets
     * Add the given scenario to the list of imported scenarios and existing scenarios
     * that depend on those imported scenarios
     *
     * @param scenario added
     */
    public void addImpactedScenario(ScenarioDetails scenario) {
        impacts.add(scenario);
    }

    private List<ScenarioDetails> histories = new ArrayList<ScenarioDetails>();

    public List<ScenarioDetails> getHistories() {
        return Collections.unmodifiableList(histories);
    }

    void setHistories(List<ScenarioDetails> histories) {
        this.histories.clear();
        this.histories.addAll(histories);
    }

    /**
     * Used for reading the report of imported scenario sets
     * Add the given scenario to the list of imported variable histories
     *
     * @param scenario added
     * @throws java.lang.IllegalArgumentException if the scenario is not designated as a variable history
     */
    public void addVariableHistory(ScenarioDetails scenario) {
        // Only scenarios that ScenarioDetails flags as variable histories are accepted.
        if (ScenarioDetails.isVariableHistory(scenario)) {
            histories.add(scenario);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public static class Reader extends JsonDeserializer<ImportReport> {
        @SuppressWarnings("unchecked")
        public ImportReport deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
            try {
                ResourceCollection<List<ScenarioDetails>> rc = (ResourceCollection<List<ScenarioDetails>>) new ObjectMapper().readValue(jp,
                        new TypeReference<ResourceCollection<List<ScenarioDetails>>>() {
                        });

                ImportReport report = new ImportReport();
                // Expects at least three inner lists in the order new, updated, impacted; fewer
                // throws IndexOutOfBoundsException, which the catch below wraps as IOException.
                List<List<ScenarioDetails>> reportItems = rc.getItems();
                report.setNewScenarios(reportItems.get(0));
                report.setUpdatedScenarios(reportItems.get(1));
                report.setImpactedScenarios(reportItems.get(2));

                // TODO: This is the JSON to POJO logic - put constants in the Reader/Writer
                // Rather than tie changes to position in the collection
                // Or in this case length of the collection
                if (rc.getItems().size() == 4)
                    report.setHistories(reportItems.get(3));
                return report;
            } catch (IllegalArgumentException x) {
                throw x;
            } catch (IOException x) {
                throw x;
            } catch (Exception x) {
                throw new IOException(x.getMessage(), x);
            }
        }
    }

    public static class Writer extends JsonSerializer<ImportReport> {

        @Override
        public void serialize(ImportReport report, JsonGenerator json, SerializerProvider serializers) throws IOException, JsonProcessingException {
            // Always four lists in fixed order; the 0, 4, 4 arguments describe a single full page
            // of those four items.
            json.writeObject(new ResourceCollection<List<ScenarioDetails>>(
                    Arrays.asList(report.adds, report.updates, report.impacts, report.histories), 0L, 4, 4L, null, null));
        }

    }

}
