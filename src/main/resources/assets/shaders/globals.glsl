// Shared declarations spliced into fragment shaders in place of "#define GLOBALS".
#define MAX_LIGHTS XXX_FROM_CLIENT
