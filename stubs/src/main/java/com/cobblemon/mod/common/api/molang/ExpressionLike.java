// Stand-in for Cobblemon: a MoLang expression (an animation reference in a model's or pose's table).
package com.cobblemon.mod.common.api.molang;

public interface ExpressionLike {
}
