/*
 * Maps a prefix plus a source key to a generated string key kept in the unique_key table, creating
 * one on first request. The public getLiKey and lookupLiKey overloads each turn ints, a collection
 * or objects into one source string via Utils.buildKey, then hand off to the private String-based
 * versions. getLiKey looks up first and inserts a new row only when nothing matches. The
 * constructor also publishes the instance through a static field.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.util.Utils;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

public class KeyService implements IKeyService {
	/**
	 * Set by the constructor to the most recently built instance; null until one is constructed.
	 */
	public static IKeyService keyService;
	private JdbcTemplate jdbcTemplate;
	public static enum KeyPrefix {
		Scenario ("S"),
		ReportConfigCategory ("RC"),
		VariableShock ("VS");
		
		private String prefix;
		KeyPrefix(String prefix) {
			this.prefix = prefix;
		}

		public String getPrefix() {
			return prefix;
		}

		public boolean is(String liKey) {
			// For Scenario, "_S_42" matches but "S_42" does not.
			return liKey.startsWith("_"+this.prefix+"_");
		}
	}
	
	@Autowired
	public KeyService(AtomikosNonXADataSourceBean dataSource){
		jdbcTemplate = new JdbcTemplate(dataSource);
		keyService = this;
    }

	@Override
	@Transactional
	public String getLiKey(KeyPrefix prefix, int... source) {
		return getLiKey(prefix, Utils.buildKey(source));
	}
	
	@Override
	@Transactional
	public String getLiKey(KeyPrefix prefix, Collection<?> source) {
		return getLiKey(prefix, source.toArray());
	}
	
	@Override
	@Transactional
	public String getLiKey(KeyPrefix prefix, Object... source) {
		return getLiKey(prefix, Utils.buildKey(source));
	}
	
	private String getLiKey(KeyPrefix prefix, String source) {
		String liKey = lookupLiKey(prefix, source);
		if (liKey == null) {
			int sk = JdbcUtil.jdbcUtil.getNextVal("unique_key");
			// With prefix Scenario and sequence value 42 the key becomes "_S_42".
			liKey = "_"+prefix.getPrefix()+"_"+sk;
			jdbcTemplate.update("insert into unique_key (unique_key_sk, source_nm, li_key_prefix_txt, li_key) values (?,?,?,?)",
					new Object[] {sk, source, prefix.getPrefix(), liKey});
		}
		return liKey;
	}

	@Override
	@Transactional
	public String lookupLiKey(KeyPrefix prefix, int... source) {
		return lookupLiKey(prefix, Utils.buildKey(source));
	}

	@Override
	@Transactional
	public String lookupLiKey(KeyPrefix prefix, Collection<?> source) {
		return lookupLiKey(prefix, source.toArray());
	}

	@Override
	@Transactional
	public String lookupLiKey(KeyPrefix prefix, Object... source) {
		return lookupLiKey(prefix, Utils.buildKey(source));
	}

	private String lookupLiKey(KeyPrefix prefix, String source) {
		String liKey = null;
		try {
			// Only the stored name is upper-cased; source is compared as given.
			liKey = jdbcTemplate.queryForObject("select li_key from unique_key where li_key_prefix_txt=? and upper(source_nm)=?",
					String.class, new Object[] {prefix.getPrefix(), source});
		} catch (EmptyResultDataAccessException e) {
			//That's ok - just return null
		}
		// Null here means no row matched.
		return liKey;
	}

}
