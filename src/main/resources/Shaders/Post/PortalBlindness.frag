#import "Common/ShaderLib/GLSLCompat.glsllib"
#import "Common/ShaderLib/MultiSample.glsllib"
#import "Shaders/Post/WorldPosition.glsllib"

uniform COLORTEXTURE m_Texture;
uniform DEPTHTEXTURE m_DepthTexture;
uniform vec2 m_PixelSize;
uniform float m_FadeDistance;
uniform float m_FadeMinimum;
uniform float m_Alpha;
uniform float m_Time;
uniform vec4 m_CloudColor;
uniform vec4 m_BackgroundColor;

varying vec2 texCoord;

float hash( vec2 p ) {
    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);
}

float noise( vec2 p ) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    vec2 u = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), u.x),
               mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), u.x), u.y);
}

float clouds( vec2 p ) {
    return noise(p) * 0.5 + noise(p * 2.0) * 0.25 + noise(p * 4.0) * 0.125 + noise(p * 8.0) * 0.0625;
}

void main() {
    vec4 color = getColor(m_Texture, texCoord);
    float depth = getDepth(m_DepthTexture, texCoord).r;
    float dist = distance(getWorldPosition(texCoord, depth), m_CameraPosition);

    // Like fog: clear up close, fully clouded at the fade distance and
    // never less clouded than the minimum
    float fade = clamp(dist / max(m_FadeDistance, 0.0001), 0.0, 1.0);
    fade = max(fade, m_FadeMinimum);

    float aspect = m_PixelSize.y / m_PixelSize.x;
    vec2 p = texCoord * vec2(aspect, 1.0) * 4.0 + vec2(m_Time * 0.02, m_Time * 0.01);
    vec3 cloudy = mix(m_BackgroundColor.rgb, m_CloudColor.rgb, clouds(p));

    gl_FragColor = vec4(mix(color.rgb, cloudy, fade * m_Alpha), color.a);
}
