package com.garridor.migration.domain.entity;

import com.garridor.migration.infrastructure.entity.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Setters return this for chaining. Equality and hash include the inherited Entity fields.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString
public class Operation extends Entity {
    private long creater;
    private long modifier;
}
