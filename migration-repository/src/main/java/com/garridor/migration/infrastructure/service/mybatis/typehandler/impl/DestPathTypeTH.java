/*
 * A concrete EnumTypeHandler for DestPathTypeEnum; its no-arg constructor supplies the enum class,
 * so MyBatis can create it by reflection.
 */
package com.garridor.migration.infrastructure.service.mybatis.typehandler.impl;

import com.garridor.migration.domain.entity.migration.DestPathTypeEnum;
import com.garridor.migration.infrastructure.service.mybatis.typehandler.EnumTypeHandler;

public class DestPathTypeTH extends EnumTypeHandler<DestPathTypeEnum> {
    public DestPathTypeTH() {
        super(DestPathTypeEnum.class);
    }
}
