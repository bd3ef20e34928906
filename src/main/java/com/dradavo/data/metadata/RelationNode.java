package com.dradavo.data.metadata;

/**
 * 元数据表之间的关系
 */
public class RelationNode {
}
