-- The commit script: getByUrlJson(result) posts a site script's result to the app's server, as the
-- form field "result" of lua/commit.
function getByUrlJson(result)
    local server = luajava.bindClass("cn.tellarel.cloudbox.Cloudbox").SERVER
    local form = luajava.newInstance("cn.tellarel.lua.http.RequestParams")
    form:put("result", result)
    luajava.bindClass("cn.tellarel.lua.LuaHttpClient"):request(server .. "lua/commit", form:toString())
    return '{"status":0}'
end
