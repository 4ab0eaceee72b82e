package com.briretia.core.bridge.bean

/** The kind of a flow node in the node maps: a step, a page within a step, or a switch between processes. */
enum class NodeType { StepNode, SubStepNode, SwitcherNode }
