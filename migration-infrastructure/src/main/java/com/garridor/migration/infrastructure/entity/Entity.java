package com.garridor.migration.infrastructure.entity;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Columns every table has: the auto-increment id and the creation and modification times.
 */
@Data
@Accessors(chain = true)
public class Entity {
    private long id;
    private Date created;
    private Date modified;
}
