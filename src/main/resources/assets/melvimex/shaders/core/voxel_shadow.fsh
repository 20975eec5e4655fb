#version 330
// Depth only: the pipeline writes no colour.

void main() {
}
