/*
 * Lets MyBatis write any enum implementing IEnum as getCode and read it back by searching the
 * constants of the class given at construction. EnableEnum.ENABLE, for example, is written as 1.
 * Each of the three read forms fetches the int, checks wasNull, then looks the code up.
 */
package com.garridor.migration.infrastructure.service.mybatis.typehandler;

import com.garridor.migration.infrastructure.common.IEnum;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores an enum as its int code and reads the code back into the enum; SQL NULL reads as null.
 */
public class EnumTypeHandler<E extends Enum<E> & IEnum> extends BaseTypeHandler<E> {

    private final Class<E> type;

    public EnumTypeHandler(Class<E> type) {
        this.type = type;
    }

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, E parameter, JdbcType jdbcType) throws SQLException {
        ps.setInt(i, parameter.getCode());
    }

    @Override
    public E getNullableResult(ResultSet rs, String columnName) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull must be asked right after it to tell NULL from
        // a real code 0 such as DISABLE.
        int code = rs.getInt(columnName);
        return rs.wasNull() ? null : of(code);
    }

    @Override
    public E getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        int code = rs.getInt(columnIndex);
        return rs.wasNull() ? null : of(code);
    }

    @Override
    public E getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        int code = cs.getInt(columnIndex);
        return cs.wasNull() ? null : of(code);
    }

    private E of(int code) {
        // A code no constant has, such as 7 for EnableEnum, gives null rather than an error; if
        // two constants share a code, the first declared wins.
        return Arrays.stream(type.getEnumConstants()).filter(e -> e.getCode() == code).findFirst().orElse(null);
    }
}
