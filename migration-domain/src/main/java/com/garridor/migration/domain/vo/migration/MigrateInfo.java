/*
 * Base value for migration requests, holding the creator id; SuperBuilder lets subclasses extend
 * its builder.
 */
package com.garridor.migration.domain.vo.migration;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * What every migration request carries.
 */
@SuperBuilder(toBuilder = true)
@Getter
@ToString
@EqualsAndHashCode
public class MigrateInfo {

    private final long creater;
}
