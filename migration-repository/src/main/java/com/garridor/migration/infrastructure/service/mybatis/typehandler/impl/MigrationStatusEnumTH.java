/*
 * A concrete EnumTypeHandler for MigrationStatusEnum; its no-arg constructor passes the enum
 * class, so MyBatis can create the handler by reflection.
 */
package com.garridor.migration.infrastructure.service.mybatis.typehandler.impl;

import com.garridor.migration.domain.entity.migration.MigrationStatusEnum;
import com.garridor.migration.infrastructure.service.mybatis.typehandler.EnumTypeHandler;

public class MigrationStatusEnumTH extends EnumTypeHandler<MigrationStatusEnum> {
    public MigrationStatusEnumTH() {
        super(MigrationStatusEnum.class);
    }
}
