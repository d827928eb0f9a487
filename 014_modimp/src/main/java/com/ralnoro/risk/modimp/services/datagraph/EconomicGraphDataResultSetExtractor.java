/*
 * Turns a JDBC result set of economic graph rows into an EconomicGraphDataRep, in one of two modes
 * chosen by whether setDataRep was called first. Each row becomes a GraphDataPacket through the
 * mapper built in the constructor. With no rep set, packets with equal consecutive dates are
 * merged and stored as historic data in a new rep. With a rep set, packets are merged by date and
 * scenario and stored as predicted data, prefixed by link packets copied from the rep's last
 * historic packet.
 */
package com.ralnoro.risk.modimp.services.datagraph;

import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicGraphDataRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class EconomicGraphDataResultSetExtractor implements ResultSetExtractor<EconomicGraphDataRep> {

	/**
	 * Built once in the constructor and used by every extractData call; setIncludeScenarioNames
	 * changes it in place.
	 */
	GraphDataPacketMapper packetMapper;

	/**
	 * Null selects historic mode. extractData assigns it in that mode, so a second call on the
	 * same instance takes the predicted branch.
	 */
	EconomicGraphDataRep dataRep;

	public EconomicGraphDataResultSetExtractor(List<String> referenceColumnNames,
											   Collection<String> variableColumnNamesCase,
											   Map<String, Map<String, HashSet<String>>> variablesMap) {

		// An empty reference column list is passed on as null, so the mapper sees one form for no
		// reference columns.
		if (CollectionUtils.isNotEmpty(referenceColumnNames)) {
			packetMapper = new GraphDataPacketMapper(referenceColumnNames, variableColumnNamesCase, variablesMap);
		} else {
			packetMapper = new GraphDataPacketMapper(null, variableColumnNamesCase, variablesMap);
		}
	}

	public EconomicGraphDataRep extractData(ResultSet rs) throws SQLException, DataAccessException {

		List<EconomicGraphDataRep.GraphDataPacket> packets = new ArrayList<EconomicGraphDataRep.GraphDataPacket>();
		int rowNum = 0;
		while (rs.next()) {
			EconomicGraphDataRep.GraphDataPacket dataPacket = packetMapper.mapRow(rs, rowNum);
			packets.add(dataPacket);
			rowNum++;
		}

		//  Determine if the results should go into historicData or Predicted
		if (dataRep == null) {
			// Historic Only - ignore the scenarioName, even if present
			dataRep = new EconomicGraphDataRep();
			dataRep.setHistoric(combinePacketsByDate(packets));
		} else {
			// Predicted
			List<EconomicGraphDataRep.GraphDataPacket> predictedPackets = combinePacketsByDateAndScenario(packets);
			List<EconomicGraphDataRep.GraphDataPacket> historicPackets = dataRep.getHistoricData();

			// Link packets need both a last historic packet and a first predicted packet;
			// otherwise predicted data is stored without them.
			if (CollectionUtils.isNotEmpty(historicPackets) &&
					CollectionUtils.isNotEmpty(predictedPackets)) {
				buildStartingPredictedPackets(predictedPackets, historicPackets);
			}
			dataRep.setPredicted(predictedPackets);
		}

		return dataRep;
	}

	private void buildStartingPredictedPackets(List<EconomicGraphDataRep.GraphDataPacket> predictedPackets,
											   List<EconomicGraphDataRep.GraphDataPacket> historicPackets) {

		// The last list element is taken as the final historic point, so the historic list is
		// expected in date order.
		EconomicGraphDataRep.GraphDataPacket lastHistoricPacket = historicPackets.get(historicPackets.size() - 1);
		Double lastHistoricDate = lastHistoricPacket.getDate();
		EconomicGraphDataRep.GraphDataPacket firstPredictedPacket = predictedPackets.get(0);
		Double searchDate = firstPredictedPacket.getDate();

		List<EconomicGraphDataRep.GraphDataPacket> packetsToBuild = new ArrayList<EconomicGraphDataRep.GraphDataPacket>();
		// Only the leading run of packets whose date equals the first predicted date is taken, for
		// instance one packet per scenario at that date.
		for (EconomicGraphDataRep.GraphDataPacket searchPacket : predictedPackets) {
			if (searchPacket.getDate().equals(searchDate)) {
				packetsToBuild.add(searchPacket);
			} else {
				// only the packets sharing the first predicted date are needed
				break;
			}
		}

		List<EconomicGraphDataRep.GraphDataPacket> linkPackets = new ArrayList<EconomicGraphDataRep.GraphDataPacket>();

		for (EconomicGraphDataRep.GraphDataPacket packetToBuild : packetsToBuild) {

			List<EconomicGraphDataRep.VariableValuePacket> linkVariables = new ArrayList<EconomicGraphDataRep.VariableValuePacket>();
			for (EconomicGraphDataRep.VariableValuePacket predictedVariablePacket : packetToBuild.getVariables()) {

				for (EconomicGraphDataRep.VariableValuePacket historicVariablePacket : lastHistoricPacket.getVariables()) {

					// Matching ignores case on reference name, reference value and variable name,
					// and needs a non-null historic reference, so a variable without a reference
					// never gets a link value.
					if ((historicVariablePacket.getReferenceVariableValue() != null) &&
							(historicVariablePacket.getReferenceVariableName() != null) &&
							(historicVariablePacket.getReferenceVariableName().equalsIgnoreCase(predictedVariablePacket.getReferenceVariableName())) &&
							(historicVariablePacket.getReferenceVariableValue().equalsIgnoreCase(predictedVariablePacket.getReferenceVariableValue())) &&
							(historicVariablePacket.getVariableName().equalsIgnoreCase(predictedVariablePacket.getVariableName()))) {

						// create a new linked historic variable packet
						EconomicGraphDataRep.VariableValuePacket varPacket =
								new EconomicGraphDataRep.VariableValuePacket(historicVariablePacket.getReferenceVariableName(),
										historicVariablePacket.getReferenceVariableValue(),
										historicVariablePacket.getVariableName(),
										historicVariablePacket.getVariableValue());

						linkVariables.add(varPacket);
					}

				}
			}

			// Example: last historic date 100 with GDP/US at 2.0, and predicted Base and Adverse
			// packets at 101, give two link packets dated 100, one per scenario, each holding
			// GDP/US 2.0. A link packet is built even when no variable matched.
			EconomicGraphDataRep.GraphDataPacket linkPacket = new EconomicGraphDataRep.GraphDataPacket();
			linkPacket.setDate(lastHistoricDate);
			linkPacket.setScenarioName(packetToBuild.getScenarioName());
			linkPacket.setVariables(linkVariables);
			linkPackets.add(linkPacket);
		}

		//prepend historic link packets to predicted data packets
		if (linkPackets.size() > 0) {
			// Inserting at index zero puts the link packets ahead of all predicted packets, in the
			// same order as the run they came from.
			predictedPackets.addAll(0, linkPackets);
		}
	}

	public void setDataRep(EconomicGraphDataRep dataRep) {
		this.dataRep = dataRep;
	}

	public void setIncludeScenarioNames(boolean includeScenarioNames) {
		// Affects only rows mapped by later extractData calls.
		packetMapper.setIncludeScenarioNames(includeScenarioNames);
	}

	/**
	 * Merges only adjacent packets with equal dates, appending variables into the first packet of
	 * each run and so mutating its list. Example: dates 1, 1, 2, 1 give three packets: 1 with both
	 * lists, 2, then 1.
	 */
	private List<EconomicGraphDataRep.GraphDataPacket> combinePacketsByDate(List<EconomicGraphDataRep.GraphDataPacket> packetsToCombine) {
		if (CollectionUtils.isEmpty(packetsToCombine))
		{
			return packetsToCombine;
		}

		List<EconomicGraphDataRep.GraphDataPacket> combinedPackets = new ArrayList<EconomicGraphDataRep.GraphDataPacket>();

		Double currentDate = null;
		EconomicGraphDataRep.GraphDataPacket currentPacket = null;
		for (EconomicGraphDataRep.GraphDataPacket packet : packetsToCombine) {
			if (currentPacket == null) {
				// First Item
				currentPacket = packet;
				currentDate = packet.getDate();
			} else {
				if (packet.getDate().equals(currentDate)) {
					currentPacket.getVariables().addAll(packet.getVariables());
				} else {
					combinedPackets.add(currentPacket);
					currentPacket = packet;
					currentDate = packet.getDate();
				}
			}
		}
		// Flushes the final run, which the loop adds only when a new date begins.
		if (currentPacket != null) {
			combinedPackets.add(currentPacket);
		}

		//If the last packet in combinedPackets is not null and has a different date
		//than the current packet, add the current packet to combinedPackets
		if (combinedPackets.size() > 0) {
			EconomicGraphDataRep.GraphDataPacket lastPacket = combinedPackets.get(combinedPackets.size() - 1);
			if (lastPacket != null && !lastPacket.getDate().equals(currentPacket.getDate())) {
				combinedPackets.add(currentPacket);
			}
		}


		return combinedPackets;
	}

	/**
	 * Each packet is checked against every packet already kept, so equal date and scenario pairs
	 * merge even when not adjacent, keeping first-appearance order. Example: (1, Base), (1,
	 * Adverse), (1, Base) give two packets, with Base holding both Base variable lists.
	 */
	private List<EconomicGraphDataRep.GraphDataPacket> combinePacketsByDateAndScenario(List<EconomicGraphDataRep.GraphDataPacket> packetsToCombine) {
		if (CollectionUtils.isEmpty(packetsToCombine))
		{
			return packetsToCombine;
		}
		
		List<EconomicGraphDataRep.GraphDataPacket> combinedPackets = new ArrayList<EconomicGraphDataRep.GraphDataPacket>();

		Double searchDate = null;
		String searchScenario = null;
		for (EconomicGraphDataRep.GraphDataPacket packet : packetsToCombine) {
			boolean found = false;
			searchDate = packet.getDate();
			searchScenario = packet.getScenarioName();

			for (EconomicGraphDataRep.GraphDataPacket existingPacket : combinedPackets) {

				if ((existingPacket.getDate().equals(searchDate)) &&
						(existingPacket.getScenarioName().equals(searchScenario))) {
					existingPacket.addVariables(packet.getVariables());
					found = true;
					break;
				}
			}
			if (!found) {
				combinedPackets.add(packet);
			}
		}
		return combinedPackets;
	}

}
