/*
 * A concrete EnumTypeHandler for EnableEnum; its no-arg constructor supplies the enum class, so
 * MyBatis can instantiate it reflectively.
 */
package com.garridor.migration.infrastructure.service.mybatis.typehandler.impl;

import com.garridor.migration.infrastructure.common.EnableEnum;
import com.garridor.migration.infrastructure.service.mybatis.typehandler.EnumTypeHandler;

public class EnableEnumTH  extends EnumTypeHandler<EnableEnum> {
    public EnableEnumTH() {
        super(EnableEnum.class);
    }
}
