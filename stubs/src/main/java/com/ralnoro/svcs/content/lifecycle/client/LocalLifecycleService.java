// Stand-in for the platform's content lifecycle service: moves and renames the content objects of
// the table platform_content of the data source it is given (each with its name and its folder, a
// content object too); two objects of one folder do not share a name.
package com.ralnoro.svcs.content.lifecycle.client;

import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.folder.client.Folder;
import com.ralnoro.svcs.content.framework.client.ObjectExistsException;
import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;
import com.ralnoro.svcs.content.framework.client.ValidationException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class LocalLifecycleService implements LifecycleService {

    private final JdbcTemplate jdbc;

    public LocalLifecycleService(DataSource dataSource) {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    @Override
    public boolean moveObject(ObjectIdentity object, Folder parent)
        throws ObjectNotFoundException, ObjectExistsException, ValidationException {
        Map<String, Object> row = find(object.getObjectTypeId(), object.getId());
        find(parent.getObjectType(), parent.getId());
        checkFree(parent.getObjectType(), parent.getId(), (String) row.get("object_nm"), object);
        return jdbc.update("UPDATE platform_content SET parent_type_id = ?, parent_id = ? WHERE object_type_id = ? AND object_id = ?",
            parent.getObjectType(), parent.getId(), object.getObjectTypeId(), object.getId()) == 1;
    }

    @Override
    public boolean renameObject(ObjectIdentity object, String name)
        throws ObjectNotFoundException, ObjectExistsException, ValidationException {
        Map<String, Object> row = find(object.getObjectTypeId(), object.getId());
        if (name.trim().isEmpty()) {
            throw new ValidationException("The name of a content object may not be empty.");
        }
        checkFree((Long) row.get("parent_type_id"), (String) row.get("parent_id"), name, object);
        return jdbc.update("UPDATE platform_content SET object_nm = ? WHERE object_type_id = ? AND object_id = ?",
            name, object.getObjectTypeId(), object.getId()) == 1;
    }

    /** The operations done here (move, rename) for a type that has content objects. */
    @Override
    public List<OperationName> getSupportedOperations(long objectTypeId) throws ObjectNotFoundException {
        if (jdbc.queryForObject("SELECT COUNT(*) FROM platform_content WHERE object_type_id = ?", Integer.class, objectTypeId) == 0) {
            throw new ObjectNotFoundException("No content object of type " + objectTypeId + " was found.");
        }
        return Arrays.asList(OperationName.MOVE, OperationName.RENAME);
    }

    private Map<String, Object> find(long objectTypeId, String id) throws ObjectNotFoundException {
        List<Map<String, Object>> rows = jdbc.queryForList(
            "SELECT * FROM platform_content WHERE object_type_id = ? AND object_id = ?", objectTypeId, id);
        if (rows.isEmpty()) {
            throw new ObjectNotFoundException("The content object " + id + " of type " + objectTypeId + " was not found.");
        }
        return rows.get(0);
    }

    /** Fails when another object of the folder has the name. */
    private void checkFree(Long parentTypeId, String parentId, String name, ObjectIdentity object) throws ObjectExistsException {
        int others = jdbc.queryForObject("SELECT COUNT(*) FROM platform_content WHERE parent_type_id IS NOT DISTINCT FROM CAST(? AS BIGINT)"
            + " AND parent_id IS NOT DISTINCT FROM CAST(? AS VARCHAR) AND object_nm = ? AND NOT (object_type_id = ? AND object_id = ?)",
            Integer.class, parentTypeId, parentId, name, object.getObjectTypeId(), object.getId());
        if (others > 0) {
            throw new ObjectExistsException("An object named " + name + " already stands in that folder.");
        }
    }
}
