/*
 * Maps a source value, given as ints, objects or a collection, to a text key per prefix kept in
 * the unique_key table. Each public overload turns its input into one string with Utils.buildKey.
 * The get methods look that string up and, on a miss, create a key from the unique_key sequence
 * and insert it; the lookup methods only read and return null when no row matches.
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
	 * Each constant carries the short text written to li_key_prefix_txt and embedded in generated
	 * keys.
	 */
	public static enum KeyPrefix {
		Scenario("S"),
		ReportConfigCategory("RC");
		
		private String prefix;
		private KeyPrefix(String prefix) {
			this.prefix = prefix;
		}
		
		public String getPrefix() {
			return prefix;
		}
	}
	private JdbcTemplate jdbcTemplate;
	private JdbcUtil jdbcUtil;
	
	@Autowired
	public KeyService(AtomikosNonXADataSourceBean dataSource, JdbcUtil jdbcUtil) {
		jdbcTemplate = new JdbcTemplate(dataSource);
		this.jdbcUtil = jdbcUtil;
	}
	
	@Override
	@Transactional
	public String getLiKey(KeyPrefix prefix, int... source) {
		return getLiKey(prefix, Utils.buildKey(source));
	}
	
	@Override
	@Transactional
	public String getLiKey(KeyPrefix prefix, Collection<?> source) {
		// toArray yields Object[], so this call goes through the Object varargs overload.
		return getLiKey(prefix, source.toArray());
	}
	
	@Override
	@Transactional
	public String getLiKey(KeyPrefix prefix, Object...source) {
		return getLiKey(prefix, Utils.buildKey(source));
	}
	
	private String getLiKey(KeyPrefix prefix, String source) {
		String liKey = lookupLiKey(prefix, source);
		if(liKey == null) {
			int uniqueKeySk = jdbcUtil.getNextVal("unique_key");
			// Key text is underscore, prefix, underscore, sequence value; for Scenario and a
			// sequence value of 42 this gives _S_42.
			liKey = "_" + prefix.getPrefix() + "_" + uniqueKeySk;
			// The source is stored as given, while lookups compare upper-cased values, so a later
			// call differing only in case finds this row.
			jdbcTemplate.update("insert into unique_key (unique_key_sk, source_nm, li_key_prefix_txt, li_key) values (?,?,?,?)",
					uniqueKeySk, source, prefix.getPrefix(), liKey);
		}
		return liKey;
	}
	
	@Override
	@Transactional
	public String lookupLiKey(KeyPrefix prefix, int...source) {
		return lookupLiKey(prefix, Utils.buildKey(source));
	}
	
	@Override
	@Transactional
	public String lookupLiKey(KeyPrefix prefix, Collection<?> source) {
		return lookupLiKey(prefix, source.toArray());
	}
	
	@Override
	@Transactional
	public String lookupLiKey(KeyPrefix prefix, Object...source) {
		return lookupLiKey(prefix, Utils.buildKey(source));
	}
	
	private String lookupLiKey(KeyPrefix prefix, String source) {
		String liKey = null;
		try {
		// The stored source and the argument are both upper-cased before comparing, so the match
		// ignores case.
		liKey = jdbcTemplate.queryForObject("select li_key from unique_key where li_key_prefix_txt=? and upper(source_nm)=upper(?)",
				String.class, prefix.getPrefix(), source);
		} catch(EmptyResultDataAccessException e) {	
			// no key stored yet for this source
		}
		return liKey;
	}
}
