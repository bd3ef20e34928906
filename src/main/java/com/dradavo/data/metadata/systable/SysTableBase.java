/*
 * Generic insert, delete and single-row lookup for one database table whose columns come from the
 * subclass's getTableFields. Spring injects the DataSource through setDataSource, which builds the
 * JdbcTemplate and the insert; save, delete and getEntity all need that to have run first. Rows
 * travel as IRow field maps, and each Spring data access error becomes a ServiceException.
 */
package com.dradavo.data.metadata.systable;

import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.IQueryFilter;
import com.dradavo.data.general.IRow;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.metadata.MetadataField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

/**
 * 系统元数据表的增删查，字段由子类的getTableFields给出
 */
public abstract class SysTableBase implements ISystemTable {

	private String tableName;
	private JdbcTemplate jdbcTemplate;
	private SimpleJdbcInsert insert;
	/**
	 * Name of the generated key column, set by setDataSource; save writes the new key under it.
	 */
	private String autoField;

	public SysTableBase(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * 插入语句按getTableFields的字段只建一次，自增长字段由数据库生成
	 */
	@Autowired
	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		List<String> columns = new ArrayList<String>();
		// The field list is read once here, so later changes to it do not reach the insert.
		for (MetadataField field : getTableFields().values()) {
			if (field.getIsAuto()) {
				autoField = field.getFieldName();
			} else {
				columns.add(field.getFieldName());
			}
		}
		insert = new SimpleJdbcInsert(jdbcTemplate).withTableName(tableName)
				.usingColumns(columns.toArray(new String[columns.size()])).usingGeneratedKeyColumns(autoField);
	}

	/**
	 * 插入一行，生成的主键写回该行
	 */
	public IRow save(IRow row) throws ServiceException {
		try {
			// Values for the configured columns are taken from the row's map, and the database
			// returns the generated key.
			Number key = insert.executeAndReturnKey(row.getCurrentObjects());
			// The key is stored as an Integer in the same map, so the caller's row object now
			// carries it.
			row.getCurrentObjects().put(autoField, key.intValue());
			return row;
		} catch (DataAccessException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	public void delete(IQueryFilter filter) throws ServiceException {
		try {
			// The filter's clause follows the word where; the count of deleted rows is not
			// returned.
			jdbcTemplate.update("delete from " + tableName + " where " + filter.getWhereString());
		} catch (DataAccessException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * 返回第一条符合条件的记录，字段名大写；无记录时返回null
	 */
	public IRow getEntity(IQueryFilter filter) throws ServiceException {
		try {
			// All matching rows are fetched but only the first is used.
			List<Map<String, Object>> rows = jdbcTemplate.queryForList("select * from " + tableName + " where "
					+ filter.getWhereString());
			if (rows.isEmpty()) {
				return null;
			}
			HashMap<String, Object> values = new HashMap<String, Object>();
			for (Map.Entry<String, Object> entry : rows.get(0).entrySet()) {
				// Keys are uppercased so callers find each column under one spelling whatever case
				// the driver reports, such as s_path becoming S_PATH.
				values.put(entry.getKey().toUpperCase(), entry.getValue());
			}
			// A plain RowBase, which RowBaseToSubClass can turn into a subclass instance.
			RowBase<Object> row = new RowBase<Object>();
			row.setCurrentObjects(values);
			return row;
		} catch (DataAccessException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}
}
