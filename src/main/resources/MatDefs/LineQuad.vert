#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform mat4 g_WorldViewProjectionMatrix;

attribute vec3 inPosition;
attribute vec2 inTexCoord;
attribute vec4 inColor;

varying vec2 texCoord;
varying vec4 vertColor;
varying vec2 localPos;

void main() {
    texCoord = inTexCoord;
    vertColor = inColor;
    localPos = inPosition.xy;
    gl_Position = g_WorldViewProjectionMatrix * vec4(inPosition, 1.0);
}
