/*
 * Looks up a scoring model in the metadata repository by name and, optionally, by a folder path,
 * then returns its code together with its input and output variables. getModel connects with the
 * current session's user context, searches either the whole repository or the tree under the
 * folder that findFolder resolves, and takes the first match. It accepts that match only if its
 * source code type is "Data Step". extractModel then reads the name, description, containing
 * folder, stored code and the columns of the first source and first target table. Any failure that
 * is not already a MimException is logged and rethrown as an internal error.
 */
package com.ralnoro.risk.modimp.services.eminer;

import com.ralnoro.common.util.FullSearchFilter;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.Column;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MiningResult;
import com.ralnoro.metadata.remote.RelationalTable;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.RepositoryDef;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FilteredFolderInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of the Enterprise Miner service interface.
 *
 */
public class EnterpriseMinerServiceImpl implements EnterpriseMinerService {

    private static final Logger                             logger                     = Logger
            .getLogger(EnterpriseMinerServiceImpl.class);

    private static final String                             PATH_SEPARATOR             = "/";

    private static final String                             MINING_RESULT_TYPE         = "MiningResult";

    private static final String                             MINING_RESULTS_TYPE        = "MiningResults";

    private static final String                             DATA_STEP                  = "Data Step";

    /**
     * Maps SAS column type codes to the application's data types. It is filled once by the static
     * block below and only read afterwards, so "N" and "C" are the only codes that getDataType
     * accepts.
     */
    private static final HashMap<String, com.ralnoro.risk.modinv.rest.reps.types.DataType> dataTypeMap = new HashMap<String, com.ralnoro.risk.modinv.rest.reps.types.DataType>();
    static {
        dataTypeMap.put("N", com.ralnoro.risk.modinv.rest.reps.types.DataType.num); //$NON-NLS-1$
        dataTypeMap.put("C", com.ralnoro.risk.modinv.rest.reps.types.DataType.character); //$NON-NLS-1$
    }

    /**
     * Because the bean is optional, this field can stay null. In that case the first call in
     * getModel throws, and the generic catch turns that into an internal error.
     */
    @Autowired(required = false)
    private InformationServiceInterface                     informationServiceInterface;

    /** The template. */
    private static final String                             TEMPLATE                   = //
            "           <Templates>" + // //$NON-NLS-1$
            "              <MiningResult Name=\"\" Desc=\"\" MetadataUpdated=\"\">" + // //$NON-NLS-1$
            "                 <SourceCode/><TransformationTargets/><TransformationSources/>" + // //$NON-NLS-1$
            "              </MiningResult>" + // //$NON-NLS-1$
            "              <RelationalTable><Columns/></RelationalTable>" + // //$NON-NLS-1$
            "              <Column Name=\"\" ColumnLength=\"\" SASColumnType=\"\"/>" + // //$NON-NLS-1$
            "           </Templates>"; //$NON-NLS-1$

    /**
     * Follows a fixed sequence: connect, search, require at least one hit, check the source code
     * type, then extract. Every failure in that sequence leaves this method as a MimException
     * subtype.
     */
    @Override
    public EmModel getModel(String name, String path) {

        logger.debug(String.format("getModel() for name \"%s\", path \"%s\"", name, path)); //$NON-NLS-1$
        EmModel model = null;

        try {

            // Always uses the first repository definition the information service returns, and
            // connects with the user context of the current session.
            RepositoryDef repo = (RepositoryDef) informationServiceInterface.getReposDefs().get(0);
            RepositoryInterface repoInterface = informationServiceInterface
                    .connect(FoundationHelper.getUserContext(RiskSessionHolder.getSession()), repo);

            // The search condition matches on the Name attribute, with the name XML-escaped before
            // it goes into the quoted value, and also requires a SourceCode element.
            String xmlQuery = String.format("*[@Name='%s'] [SourceCode/*]", StringEscapeUtils.escapeXml(name)); // the condition //$NON-NLS-1$
            FullSearchFilter filter = new FullSearchFilter(xmlQuery, MINING_RESULT_TYPE, TEMPLATE);
            List<MetadataInterface> children;
            // A null or empty path searches the whole repository. Any other path must resolve to
            // an existing folder, otherwise findFolder throws an invalid-path error before any
            // search runs.
            if (!StringUtils.isEmpty(path)) {
                FolderInterface subfolder = findFolder(path, repoInterface);
                FilteredFolderInterface searchResult = repoInterface.searchTreeFromBase(subfolder, filter);
                children = filterMininResults(searchResult);
            }
            else {
                children = repoInterface.search(filter);
            }
            // An empty result, including the empty list produced for a null folder search result,
            // is reported as not found.
            if (children.size() < 1) {
                logger.error(String.format("Model \"%s\" not found in path \"%s\"", name, path));
                throw new MimNotFoundException(MimErrorType.BAD_ID,
                        Messages.getString("EnterpriseMinerServiceImpl.Error.ModelNotFound.txt")); //$NON-NLS-1$
            }

            // check the source code type
            MetadataInterface itemMetadata = children.get(0);
            // Only the first match is used, so any further objects with the same name are ignored.
            MiningResult repositoryEntity = (MiningResult) itemMetadata.getRepositoryEntity();
            String sourceCodeType = repositoryEntity.getSourceCodeType();
            // The comparison ignores case, so "data step" is also accepted. A null source code
            // type makes compareToIgnoreCase throw a NullPointerException, which the generic catch
            // reports as an internal error.
            if (DATA_STEP.compareToIgnoreCase(sourceCodeType) != 0) {
                String errMsg = MessageFormat.format(
                        Messages.getString("EnterpriseMinerServiceImpl.Error.InvalidSourceCodeType.fmt"), name, //$NON-NLS-1$
                        sourceCodeType, DATA_STEP);
                throw new MimBadRequestException(MimErrorType.BAD_MODEL, errMsg);
            }

            model = extractModel(itemMetadata);

        }
        catch (MimException e) {
            // Rethrown unchanged so that its specific error type reaches the caller, instead of
            // being wrapped as an internal error by the catch below.
            throw e;
        }
        catch (Exception e) {
            logger.error("Failed to fetch EM models", e); //$NON-NLS-1$
            throw new MimInternalErrorException(
                    Messages.getString("EnterpriseMinerServiceImpl.Error.FailedToFetchModels.txt")); //$NON-NLS-1$
        }
        return model;
    }

    /**
     * Resolves a '/' separated path one segment at a time, starting from a root folder. For
     * example, "/Shared Data/Models" becomes ["Shared Data", "Models"]: the first segment is
     * looked up with getRootFolder and each later one with getSubfolder.
     */
    protected FolderInterface findFolder(String path, RepositoryInterface repoInterface)
            throws ServiceException, RemoteException {
        // Only one leading separator is removed, so "//A" leaves an empty first segment for
        // getRootFolder.
        String searchPath = path.startsWith(PATH_SEPARATOR) ? path.substring(1) : path;
        // A limit of -1 keeps trailing empty segments. So "A/B/" gives ["A", "B", ""], and the
        // empty segment is passed to getSubfolder.
        String[] pathItems = searchPath.split(PATH_SEPARATOR, -1);
        FolderInterface subfolder = repoInterface.getRootFolder(pathItems[0]);
        if (subfolder == null) {
            logger.error(String.format("Invalid path \"%s\"", path));
            throw new MimBadRequestException(MimErrorType.INVALID_PATH,
                    Messages.getString("EnterpriseMinerServiceImpl.Error.InvalidModelPath.txt"), //$NON-NLS-1$
                    Arrays.asList(path));
        }

        for (int i = 1; i < pathItems.length; i++) {
            String pathItem = pathItems[i];
            subfolder = subfolder.getSubfolder(pathItem);
            // Stops at the first segment that does not exist, and reports the whole original path
            // rather than the segment that failed.
            if (subfolder == null) {
                logger.error(String.format("Invalid path \"%s\"", path));
                throw new MimBadRequestException(MimErrorType.INVALID_PATH,
                        Messages.getString("EnterpriseMinerServiceImpl.Error.InvalidModelPath.txt"), //$NON-NLS-1$
                        Arrays.asList(path));
            }
        }
        return subfolder;
    }

    /**
     * Filter the search results to only Mining Results.
     * 
     * @param searchResult
     * @throws RemoteException
     * @throws ServiceException
     */
    private List<MetadataInterface> filterMininResults(FilteredFolderInterface searchResult)
            throws RemoteException, ServiceException {
        // A null search result becomes an empty list, so getModel reports not found rather than
        // failing.
        if (searchResult == null) {
            return new ArrayList<MetadataInterface>();
        }

        ArrayList<MetadataInterface> newList = new ArrayList<MetadataInterface>();
        for (MetadataInterface metadata : searchResult.getChildren()) {
            // Keeps only children whose type string is exactly MINING_RESULTS_TYPE; every other
            // child of the search result is dropped.
            if (metadata.getType().equals(MINING_RESULTS_TYPE)) {
                newList.add(metadata);
            }
        }
        return newList;
    }

    /**
     * Extract the various parts of the model from the metadata.
     * 
     * @param itemMetadata
     * @throws RemoteException
     * @throws MdException
     * @throws IllegalStateException
     * @throws ServiceException
     */
    private EmModel extractModel(MetadataInterface itemMetadata)
            throws RemoteException, MdException, IllegalStateException, ServiceException {

        EmModel model = new EmModel();

        // Get model name and description
        model.setName(itemMetadata.getName());
        model.setDescription(itemMetadata.getDescription());

        // Get the path and do some processing to extract the containing folder
        PathUrl pathUrl = itemMetadata.getPathUrl();
        // Removes the last "/segment" from the display path. For example, "/Shared
        // Data/Models/Score" becomes "/Shared Data/Models". A path with no separator is left
        // unchanged.
        String folderPath = pathUrl.getDisplayPath().replaceFirst(PATH_SEPARATOR + "[^" + PATH_SEPARATOR + "]*$", //$NON-NLS-1$ //$NON-NLS-2$
                "");
        model.setPath(folderPath);

        // Access the SAS source code
        MiningResult repositoryEntity = (MiningResult) itemMetadata.getRepositoryEntity();
        // Assumes the source code object is a TextStore; any other type fails the cast and ends as
        // an internal error.
        String code = ((TextStore) repositoryEntity.getSourceCode()).getStoredText();
        model.setCode(code);

        // model source columns
        AssociationList transformationSources = repositoryEntity.getTransformationSources();
        // Rejecting a null or empty list here also ensures that getColumnNames can safely read
        // element zero.
        if (transformationSources == null || transformationSources.isEmpty()) {
            String errMsg = MessageFormat.format(
                    Messages.getString("EnterpriseMinerServiceImpl.Error.NoSourceColumns.fmt"), model.getName()); //$NON-NLS-1$
            throw new MimBadRequestException(MimErrorType.BAD_MODEL, errMsg);
        }
        ArrayList<EmVariable> tranSourceColumnNames = getColumnNames(transformationSources);
        model.setTransformationSources(tranSourceColumnNames);

        // model target columns
        AssociationList transformationTargets = repositoryEntity.getTransformationTargets();
        if (transformationTargets == null || transformationTargets.isEmpty()) {
            String errMsg = MessageFormat.format(
                    Messages.getString("EnterpriseMinerServiceImpl.Error.NoTargetColumns.fmt"), model.getName()); //$NON-NLS-1$
            throw new MimBadRequestException(MimErrorType.BAD_MODEL, errMsg);
        }
        ArrayList<EmVariable> tranTargetColumnNames = getColumnNames(transformationTargets);
        model.setTransformationTargets(tranTargetColumnNames);

        return model;
    }

    /**
     * Read the columns of the first table in the list as model variables.
     * 
     * @param transformations
     * @throws RemoteException
     * @throws MdException
     */
    private ArrayList<EmVariable> getColumnNames(AbstractList<?> transformations)
            throws RemoteException, MdException {

        ArrayList<EmVariable> modelTrans = new ArrayList<EmVariable>();
        // Only the first table in the association list is read; any further tables are ignored.
        RelationalTable relationalTable = (RelationalTable) transformations.get(0);
        AssociationList columns = relationalTable.getColumns();
        for (Iterator<Column> iterator = columns.iterator(); iterator.hasNext();) {
            Column column = iterator.next();

            EmVariable emVariable = new EmVariable();
            emVariable.setName(column.getName());
            // An unrecognised column type throws here, which aborts the whole model rather than
            // skipping the column.
            emVariable.setDataType(getDataType(column));
            emVariable.setDescription(column.getDesc());
            modelTrans.add(emVariable);
        }
        return modelTrans;
    }

    /**
     * Validate that the data type is Numeric or Character and convert to what
     * this application understands.
     * 
     * @param column
     * @throws RemoteException
     */
    private static com.ralnoro.risk.modinv.rest.reps.types.DataType getDataType(Column column)
            throws RemoteException {
        // A null type code is also rejected, because the map holds no null key.
        if (!dataTypeMap.containsKey(column.getSASColumnType())) {
            throw new MimBadRequestException(MimErrorType.INVALID_PATH,
                    Messages.getString("EnterpriseMinerServiceImpl.Error.UnknownVariableDataType.txt"), //$NON-NLS-1$
                    Arrays.asList(column.getSASColumnType()));
        }
        return dataTypeMap.get(column.getSASColumnType());
    }
}
