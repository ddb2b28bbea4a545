#import "Common/ShaderLib/GLSLCompat.glsllib"
#import "Common/ShaderLib/MultiSample.glsllib"
#import "Shaders/Post/WorldPosition.glsllib"

uniform COLORTEXTURE m_Texture;
uniform DEPTHTEXTURE m_DepthTexture;
uniform vec2 m_PixelSize;

uniform float m_LineStrength;
uniform float m_SketchRandomness;
uniform float m_ColorEdgeStrength;
uniform float m_DepthEdgeStrength;
uniform float m_NearEdgeFactor;
uniform float m_NearEdgeExposure;
uniform float m_MidEdgeFactor;
uniform float m_MidEdgeExposure;
uniform float m_DepthFadeExponent;
uniform float m_DepthFadeFactor;

uniform float m_ShadingStrength;
uniform float m_CrossHatchThreshold;
uniform float m_ShadingContrast;

uniform float m_WaterColorStrength;
uniform float m_SaturationThreshold;
uniform float m_SaturationMargin;
uniform float m_BrightnessThreshold;
uniform float m_BrightnessMargin;
uniform float m_BrightnessCutoff;

varying vec2 texCoord;

float hash( vec2 p ) {
    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);
}

float luminance( vec2 uv ) {
    return dot(getColor(m_Texture, uv).rgb, vec3(0.299, 0.587, 0.114));
}

float inverseDistance( vec2 uv ) {
    float d = getDepth(m_DepthTexture, uv).r;
    return 1.0 / max(distance(getWorldPosition(uv, d), m_CameraPosition), 0.0001);
}

vec3 rgbToHsv( vec3 c ) {
    float maxC = max(c.r, max(c.g, c.b));
    float minC = min(c.r, min(c.g, c.b));
    float delta = maxC - minC;
    float h = 0.0;
    if( delta > 0.0001 ) {
        if( maxC == c.r ) {
            h = mod((c.g - c.b) / delta, 6.0);
        } else if( maxC == c.g ) {
            h = (c.b - c.r) / delta + 2.0;
        } else {
            h = (c.r - c.g) / delta + 4.0;
        }
        h /= 6.0;
    }
    float s = maxC > 0.0001 ? delta / maxC : 0.0;
    return vec3(h, s, maxC);
}

vec3 hsvToRgb( vec3 c ) {
    vec3 k = clamp(abs(mod(c.x * 6.0 + vec3(0.0, 4.0, 2.0), 6.0) - 3.0) - 1.0, 0.0, 1.0);
    return c.z * mix(vec3(1.0), k, c.y);
}

float softStep( float threshold, float margin, float x ) {
    float m = max(margin, 0.001);
    return smoothstep(threshold - m, threshold + m, x);
}

void main() {
    vec4 color = getColor(m_Texture, texCoord);
    float depth = getDepth(m_DepthTexture, texCoord).r;
    float dist = distance(getWorldPosition(texCoord, depth), m_CameraPosition);

    // --- Sketch lines ---
    // The sample spacing wobbles a little per pixel for a hand-drawn stroke
    vec2 jitter = vec2(hash(texCoord * 913.0), hash(texCoord * 517.0 + 3.1)) - 0.5;
    vec2 px = m_PixelSize * (1.0 + jitter * 2.0 * m_SketchRandomness);

    // Color edges: Sobel on the luminance
    float tl = luminance(texCoord + vec2(-px.x,  px.y));
    float t  = luminance(texCoord + vec2( 0.0,   px.y));
    float tr = luminance(texCoord + vec2( px.x,  px.y));
    float l  = luminance(texCoord + vec2(-px.x,  0.0));
    float r  = luminance(texCoord + vec2( px.x,  0.0));
    float bl = luminance(texCoord + vec2(-px.x, -px.y));
    float b  = luminance(texCoord + vec2( 0.0,  -px.y));
    float br = luminance(texCoord + vec2( px.x, -px.y));
    float gx = -tl - 2.0 * l - bl + tr + 2.0 * r + br;
    float gy = -bl - 2.0 * b - br + tl + 2.0 * t + tr;
    float colorEdge = length(vec2(gx, gy));

    // Depth edges: the inverse distance changes evenly across a flat
    // surface, so its second difference marks creases and outlines.
    float wc = 1.0 / max(dist, 0.0001);
    float wl = inverseDistance(texCoord - vec2(px.x, 0.0));
    float wr = inverseDistance(texCoord + vec2(px.x, 0.0));
    float wd = inverseDistance(texCoord - vec2(0.0, px.y));
    float wu = inverseDistance(texCoord + vec2(0.0, px.y));
    float depthEdge = (abs(wl + wr - 2.0 * wc) + abs(wu + wd - 2.0 * wc)) / wc * 10.0;

    float edge = colorEdge * m_ColorEdgeStrength + depthEdge * m_DepthEdgeStrength;

    // Near (about 16 units) and mid distance lines each have a factor for
    // their strength and an exposure below which faint edges are dropped.
    float nearness = 1.0 - smoothstep(8.0, 32.0, dist);
    float factor = mix(m_MidEdgeFactor, m_NearEdgeFactor, nearness);
    float exposure = mix(m_MidEdgeExposure, m_NearEdgeExposure, nearness);
    edge = clamp((edge - exposure) / max(1.0 - exposure, 0.001), 0.0, 1.0) * factor;

    // Lines fade out with distance
    float fade = 1.0 - m_DepthFadeFactor * pow(clamp(dist / 256.0, 0.0, 1.0), max(m_DepthFadeExponent, 0.001));
    float line = clamp(edge * fade * m_LineStrength, 0.0, 1.0);

    // --- Watercolor ---
    // Brightness and saturation fall into two soft-edged washes each, and
    // anything brighter than the cut-off is left as white paper.
    vec3 hsv = rgbToHsv(color.rgb);
    float bright = softStep(m_BrightnessThreshold, m_BrightnessMargin, hsv.z);
    float vivid = softStep(m_SaturationThreshold, m_SaturationMargin, hsv.y);
    float value = mix(m_BrightnessThreshold * 0.6, (m_BrightnessThreshold + 1.0) * 0.5, bright);
    float saturation = mix(hsv.y * 0.4, min(hsv.y * 1.2, 1.0), vivid);
    vec3 wash = hsvToRgb(vec3(hsv.x, saturation, value));
    wash = mix(wash, vec3(1.0), step(m_BrightnessCutoff, hsv.z));
    vec3 base = clamp(mix(color.rgb, wash, m_WaterColorStrength), 0.0, 1.0);

    // --- Shading ---
    // Diagonal hatching in the darker areas, crossed in the darkest
    float lum = clamp((dot(base, vec3(0.299, 0.587, 0.114)) - 0.5) * m_ShadingContrast + 0.5, 0.0, 1.0);
    vec2 fc = gl_FragCoord.xy;
    float hatch = 0.0;
    if( lum < 0.6 ) {
        hatch = max(hatch, step(mod(fc.x + fc.y, 6.0), 1.0));
    }
    if( lum < m_CrossHatchThreshold * 0.5 ) {
        hatch = max(hatch, step(mod(fc.x - fc.y, 6.0), 1.0));
    }
    float shade = hatch * m_ShadingStrength * (1.0 - lum);

    float dark = clamp(max(line, shade), 0.0, 1.0);
    gl_FragColor = vec4(base * (1.0 - dark), color.a);
}
